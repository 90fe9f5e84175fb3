/*
 * Lazily builds one shared manager that loads the native HID library and hands out the connected
 * capture device. getInstance creates it once; getDevice reuses the cached device until it is
 * closed, then scans for vendor id 0x2997 and tries to open each known device type. The HID
 * manager is released on finalization.
 */
package com.quaritra.inogeni;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDDeviceNotFoundException;
import com.codeminders.hidapi.HIDManager;

import java.io.IOException;

public class InogeniManager {

	private volatile static InogeniManager instance = null;
	private static HIDManager hidManager;
	private static InogeniDevice currentDevice;

	private InogeniManager() throws IOException {
		ClassPathLibraryLoader.loadNativeHIDLibrary();
		hidManager = HIDManager.getInstance();
		currentDevice = null;
	}

	public InogeniDevice getDevice() throws IOException {
		boolean deviceFound = false;

		// A closed device is dropped so the scan rebuilds it; an open one is returned unchanged.
		if (currentDevice == null || currentDevice.isClosed()) {
			currentDevice = null;
			HIDDeviceInfo[] hidDevices = hidManager.listDevices();

			if (hidDevices != null)
				for (HIDDeviceInfo dev : hidDevices)
					if (dev.getVendor_id() == 0x2997)
						deviceFound = true;

			// Every type is tried even after one opens, so with several connected the last one in
			// enumeration order is kept.
			if (deviceFound)
				for (InogeniDeviceType devType : InogeniDeviceType.values())
					try {
						InogeniDevice device = new InogeniDevice(
								hidManager.openById(devType.vendorId,
										devType.productId, null), devType);
						// The device it replaces is closed, so its handle is released.
						if (currentDevice != null)
							currentDevice.close();
						currentDevice = device;
					} catch (HIDDeviceNotFoundException e) {
						// this device type is not connected
					}
		}
		// Null when nothing opened.
		return currentDevice;
	}

	protected void finalize() throws Throwable {
		try {
			hidManager.release();
		} finally {
			super.finalize();
		}
	}

	public static InogeniManager getInstance() throws IOException {
		if (instance == null)
			synchronized (InogeniManager.class) {
				// Rechecking under the lock stops two threads that both saw null from each
				// building a manager.
				if (instance == null)
					instance = new InogeniManager();
			}
		return instance;
	}
}
