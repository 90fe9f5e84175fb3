package com.quaritra.inogeni;

import com.codeminders.hidapi.HIDDevice;

import java.beans.PropertyChangeSupport;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected device, reached through its HID handle.
 *
 * Each command is one 64-byte report written to the device: the command byte, then its
 * arguments. Every command but reset is answered by one 64-byte report that starts with the same
 * command byte. Numbers of more than one byte are big-endian. The parts are 0 for the USB3
 * controller (FX3), 1 for the video processor (FPGA) and 2 for the EDID.
 *
 *   0x01 info                                   answer: FX3 major, FX3 minor, FPGA major,
 *                                               FPGA minor, EDID version, video present,
 *                                               width (2), height (2), interlaced,
 *                                               frame rate in hundredths (2)
 *   0x02 erase  part, size (4)                  the part's flash is cleared to take size bytes
 *   0x03 write  part, offset (4), count, data   count bytes (at most 56) stored at offset
 *   0x04 size   part                            answer: size (4) of what the part holds
 *   0x05 read   part, offset (4), count         answer: count bytes read from offset
 *   0x06 reset                                  no answer: the device restarts
 */
public class InogeniDevice {
	private static final int REPORT_SIZE = 64;
	private static final int CHUNK = 56;

	private static final int INFO = 0x01;
	private static final int ERASE = 0x02;
	private static final int WRITE = 0x03;
	private static final int SIZE = 0x04;
	private static final int READ = 0x05;
	private static final int RESET = 0x06;

	private static final int FX3 = 0;
	private static final int FPGA = 1;
	private static final int EDID = 2;

	private final HIDDevice hidDevice;
	private final InogeniDeviceType deviceType;
	private volatile boolean closed = false;

	private int fx3Version;
	private int fpgaVersion;
	private int edidVersion;
	private boolean videoPresent;
	private int videoWidth;
	private int videoHeight;
	private boolean videoInterlaced;
	private double videoFps;

	public InogeniDevice(HIDDevice hidDevice, InogeniDeviceType deviceType) {
		this.hidDevice = hidDevice;
		this.deviceType = deviceType;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getDeviceType() {
		return deviceType.name();
	}

	public int getFx3Version() {
		return fx3Version;
	}

	public int getFpgaVersion() {
		return fpgaVersion;
	}

	public int getEdidVersion() {
		return edidVersion;
	}

	public boolean getVideoPresent() {
		return videoPresent;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public boolean getVideoInterlaced() {
		return videoInterlaced;
	}

	public double getVideoFps() {
		return videoFps;
	}

	/**
	 * Reads the firmware versions and the video input from the device. Versions are packed as
	 * major << 8 | minor, as UpdatePackageParser packs a package's versions.
	 */
	public void updateInformation() throws IOException {
		byte[] answer = exchange(report(INFO));
		fx3Version = number(answer, 1, 2);
		fpgaVersion = number(answer, 3, 2);
		edidVersion = number(answer, 5, 1);
		videoPresent = answer[6] != 0;
		videoWidth = number(answer, 7, 2);
		videoHeight = number(answer, 9, 2);
		videoInterlaced = answer[11] != 0;
		videoFps = number(answer, 12, 2) / 100.0;
	}

	public void programFx3(InputStream image, long size, PropertyChangeSupport support, String property) throws IOException {
		program(FX3, image, size, support, property);
	}

	public void programFpga(InputStream image, long size, PropertyChangeSupport support, String property) throws IOException {
		program(FPGA, image, size, support, property);
	}

	public void programEdid(InputStream image, long size, PropertyChangeSupport support, String property) throws IOException {
		program(EDID, image, size, support, property);
	}

	public void readFx3(File file, PropertyChangeSupport support, String property) throws IOException {
		read(FX3, file, support, property);
	}

	public void readFpga(File file, PropertyChangeSupport support, String property) throws IOException {
		read(FPGA, file, support, property);
	}

	public void readEdid(File file, PropertyChangeSupport support, String property) throws IOException {
		read(EDID, file, support, property);
	}

	/**
	 * Tells the device to restart and closes the handle. The device has to be looked for again.
	 */
	public void resetDevice() throws IOException {
		send(report(RESET), null);
		close();
	}

	/**
	 * Erases the part, then writes size bytes of the image to it. The image stream is closed.
	 */
	private void program(int part, InputStream image, long size, PropertyChangeSupport support, String property) throws IOException {
		try (InputStream in = image) {
			exchange(report(ERASE, part, size >> 24, size >> 16, size >> 8, size));
			int percent = -1;
			for (long offset = 0; offset < size; ) {
				byte[] report = report(WRITE, part, offset >> 24, offset >> 16, offset >> 8, offset, 0);
				int count = in.readNBytes(report, 7, (int) Math.min(CHUNK, size - offset));
				if (count == 0) {
					throw new EOFException("Image ends before its " + size + " bytes");
				}
				report[6] = (byte) count;
				exchange(report);
				offset += count;
				percent = progress(support, property, percent, offset, size);
			}
			progress(support, property, percent, size, size);
		}
	}

	/**
	 * Writes what the part holds into the file.
	 */
	private void read(int part, File file, PropertyChangeSupport support, String property) throws IOException {
		long size = number(exchange(report(SIZE, part)), 1, 4) & 0xffffffffL;
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			int percent = -1;
			for (long offset = 0; offset < size; ) {
				int count = (int) Math.min(CHUNK, size - offset);
				byte[] answer = exchange(report(READ, part, offset >> 24, offset >> 16, offset >> 8, offset, count));
				out.write(answer, 1, count);
				offset += count;
				percent = progress(support, property, percent, offset, size);
			}
			progress(support, property, percent, size, size);
		}
	}

	/**
	 * Fires the percentage done when it has changed since the last one fired, and returns it.
	 */
	private static int progress(PropertyChangeSupport support, String property, int last, long done, long size) {
		int percent = size <= 0 ? 100 : (int) (done * 100 / size);
		if (percent != last) {
			support.firePropertyChange(property, null, Integer.valueOf(percent));
		}
		return percent;
	}

	private static byte[] report(long... fields) {
		byte[] report = new byte[REPORT_SIZE];
		for (int i = 0; i < fields.length; i++) {
			report[i] = (byte) fields[i];
		}
		return report;
	}

	private static int number(byte[] answer, int index, int length) {
		int value = 0;
		for (int i = index; i < index + length; i++) {
			value = value << 8 | (answer[i] & 0xff);
		}
		return value;
	}

	/**
	 * Writes the report and, when an answer is given, reads the device's answer into it.
	 */
	private void send(byte[] report, byte[] answer) throws IOException {
		try {
			hidDevice.write(report);
			if (answer != null) {
				hidDevice.read(answer);
			}
		} catch (IOException e) {
			close();
			throw new InogeniDeviceDisconnectedException(e);
		}
	}

	private byte[] exchange(byte[] report) throws IOException {
		byte[] answer = new byte[REPORT_SIZE];
		send(report, answer);
		if (answer[0] != report[0]) {
			throw new IOException("Device answered command " + report[0] + " with " + answer[0]);
		}
		return answer;
	}

	void close() {
		closed = true;
		try {
			hidDevice.close();
		} catch (IOException e) {
			// the handle is gone already
		}
	}
}
