/*
 * Stand-in for the HID library (com.codeminders:hidapi) and the device: see HIDDevice.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceNotFoundException extends IOException {
	private static final long serialVersionUID = 1L;

	public HIDDeviceNotFoundException(String message) {
		super(message);
	}
}
