package com.quaritra.inogeni;

import java.io.IOException;

/**
 * Thrown when the device stops answering. The device has been closed by then.
 */
public class InogeniDeviceDisconnectedException extends IOException {
	private static final long serialVersionUID = 1L;

	public InogeniDeviceDisconnectedException(IOException cause) {
		super("Device disconnected", cause);
	}
}
