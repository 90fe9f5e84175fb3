/*
 * Stand-in for the HID library (com.codeminders:hidapi) and the device: see HIDDevice. It has no
 * native part to load.
 */
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {

	public static boolean loadNativeHIDLibrary() {
		return true;
	}
}
