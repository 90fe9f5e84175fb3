/*
 * Stand-in for the HID library (com.codeminders:hidapi) and the device: a handle to one emulated
 * device, which answers the reports described in com.quaritra.inogeni.InogeniDevice. Its flash
 * is kept in memory for as long as the program runs, and its starting state comes from these
 * system properties:
 *   stub.productId    product id, so which device type it is (default 0x0001)
 *   stub.fx3Version   USB3 controller version, major.minor (default 1.0)
 *   stub.fpgaVersion  video processor version, major.minor (default 1.0)
 *   stub.edidVersion  EDID version (default 1)
 *   stub.video        video input: none, or WIDTHxHEIGHT@FPS, with an i after the height when
 *                     interlaced, e.g. 1920x1080i@59.94 (default none)
 */
package com.codeminders.hidapi;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HIDDevice {
	static final int VENDOR_ID = 0x2997;
	private static final int REPORT_SIZE = 64;
	private static final Pattern VIDEO = Pattern.compile("(\\d+)x(\\d+)(i?)@([\\d.]+)");

	// One flash per part: USB3 controller, video processor, EDID.
	private static final byte[][] flash = { new byte[0], new byte[0], new byte[0] };

	private boolean closed = false;
	private byte[] answer = null;

	HIDDevice() {
	}

	static int productId() {
		return Integer.decode(System.getProperty("stub.productId", "0x0001"));
	}

	public int write(byte[] data) throws IOException {
		check();
		answer = new byte[REPORT_SIZE];
		answer[0] = data[0];
		int part = data[1];
		int offset = (int) number(data, 2, 4);
		synchronized (flash) {
			switch (data[0]) {
			case 0x01:
				info();
				break;
			case 0x02:
				// erase: the same four bytes hold the size
				flash[part] = new byte[offset];
				break;
			case 0x03:
				System.arraycopy(data, 7, flash[part], offset, data[6] & 0xff);
				break;
			case 0x04:
				put(flash[part].length, 1, 4);
				break;
			case 0x05:
				System.arraycopy(flash[part], offset, answer, 1, data[6] & 0xff);
				break;
			case 0x06:
				// The device restarts: this handle is gone, and it is opened again.
				answer = null;
				closed = true;
				break;
			default:
				throw new IOException("Unknown command " + data[0]);
			}
		}
		return data.length;
	}

	public int read(byte[] data) throws IOException {
		check();
		if (answer == null) {
			throw new IOException("Nothing to answer");
		}
		System.arraycopy(answer, 0, data, 0, Math.min(data.length, REPORT_SIZE));
		answer = null;
		return REPORT_SIZE;
	}

	public void close() throws IOException {
		closed = true;
	}

	private void check() throws IOException {
		if (closed || !HIDManager.isPlugged()) {
			throw new IOException("Device is not open");
		}
	}

	private void info() {
		String[] fx3 = System.getProperty("stub.fx3Version", "1.0").split("\\.");
		String[] fpga = System.getProperty("stub.fpgaVersion", "1.0").split("\\.");
		answer[1] = (byte) Integer.parseInt(fx3[0]);
		answer[2] = (byte) Integer.parseInt(fx3[1]);
		answer[3] = (byte) Integer.parseInt(fpga[0]);
		answer[4] = (byte) Integer.parseInt(fpga[1]);
		answer[5] = (byte) Integer.parseInt(System.getProperty("stub.edidVersion", "1"));
		Matcher video = VIDEO.matcher(System.getProperty("stub.video", "none"));
		if (video.matches()) {
			answer[6] = 1;
			put(Integer.parseInt(video.group(1)), 7, 2);
			put(Integer.parseInt(video.group(2)), 9, 2);
			answer[11] = (byte) video.group(3).length();
			put(Math.round(Double.parseDouble(video.group(4)) * 100), 12, 2);
		}
	}

	private void put(long value, int index, int length) {
		for (int i = index + length - 1; i >= index; i--, value >>= 8) {
			answer[i] = (byte) value;
		}
	}

	private static long number(byte[] data, int index, int length) {
		long value = 0;
		for (int i = index; i < index + length; i++) {
			value = value << 8 | (data[i] & 0xff);
		}
		return value;
	}
}
