/*
 * Stand-in for the HID library (com.codeminders:hidapi) and the device: see HIDDevice. It lists
 * and opens the one emulated device while it is plugged in.
 */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {
	private static final HIDManager instance = new HIDManager();
	private static volatile boolean plugged = true;

	public static HIDManager getInstance() throws IOException {
		return instance;
	}

	/**
	 * Plugs the emulated device in or out. Unplugging it breaks its open handle.
	 */
	public static void setPlugged(boolean plugged) {
		HIDManager.plugged = plugged;
	}

	static boolean isPlugged() {
		return plugged;
	}

	public HIDDeviceInfo[] listDevices() throws IOException {
		return plugged ? new HIDDeviceInfo[] { new HIDDeviceInfo(HIDDevice.VENDOR_ID) } : new HIDDeviceInfo[0];
	}

	public HIDDevice openById(int vendor, int product, String serial) throws IOException {
		if (!plugged || vendor != HIDDevice.VENDOR_ID || product != HIDDevice.productId()) {
			throw new HIDDeviceNotFoundException(String.format("No device %04x:%04x", vendor, product));
		}
		return new HIDDevice();
	}

	public void release() {
	}
}
