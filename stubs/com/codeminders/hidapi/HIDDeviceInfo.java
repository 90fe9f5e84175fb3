/*
 * Stand-in for the HID library (com.codeminders:hidapi) and the device: see HIDDevice.
 */
package com.codeminders.hidapi;

public class HIDDeviceInfo {
	private final int vendorId;

	HIDDeviceInfo(int vendorId) {
		this.vendorId = vendorId;
	}

	public int getVendor_id() {
		return vendorId;
	}
}
