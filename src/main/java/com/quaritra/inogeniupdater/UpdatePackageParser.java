/*
 * Reads an update package's Updater.ini, either from inside a zip archive or from a plain file on
 * disk, checks its version fields, and then serves the firmware files it names as streams and
 * sizes. The constructor picks the source by extension, finds the ini, records the directory that
 * firmware names are relative to, and passes the ini to parseIniFile, which fills the fields
 * through the private setters. The stream and size getters later resolve names against the shared
 * zipFile and iniDirectory, so they are usable only after construction succeeds. Two-part versions
 * are packed with the major part in the high byte and the minor part in the low byte.
 */
package com.quaritra.inogeniupdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;

public class UpdatePackageParser {
	/**
	 * Null when the ini was read from a plain file; this null check is how getInputStream and
	 * getFileSize choose between disk and archive.
	 */
	private ZipFile zipFile;
	/**
	 * Prefix for firmware names: for a zip, the entry path before Updater.ini (for example "pkg/"
	 * for "pkg/Updater.ini", or "" at the root); for a plain file, its parent directory.
	 */
	private String iniDirectory;
	private String deviceType;
	private int iniVersion;
	private int usbControllerVersion;
	private int videoProcessorVersion;
	private int edidVersion;
	private String usbControllerFilename;
	private String videoProcessorFilename;
	private String edidFilename;
	private boolean usbControllerForceUpdate;
	private boolean videoProcessorForceUpdate;
	private boolean edidForceUpdate;
    
	private void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
    public String getDeviceType() {
    	return deviceType;
    }

    private void setIniVersion(int iniVersion) {
        this.iniVersion = iniVersion;
    }
	public int getIniVersion() {
		return iniVersion;
	}
    
    private void setUsbControllerVersion(int usbControllerVersion) {
        this.usbControllerVersion = usbControllerVersion;
    }
	public int getUsbControllerVersion() {
		return usbControllerVersion;
	}
    
    private void setVideoProcessorVersion(int videoProcessorVersion) {
        this.videoProcessorVersion = videoProcessorVersion;
    }
	public int getVideoProcessorVersion() {
		return videoProcessorVersion;
	}

    private void setEdidVersion(int edidVersion) {
        this.edidVersion = edidVersion;
    }
	public int getEdidVersion() {
		return edidVersion;
	}
    
    private void setUsbControllerFilename(String usbControllerFilename) {
        this.usbControllerFilename = usbControllerFilename;
    }
	private String getUsbControllerFilename() {
		return usbControllerFilename;
	}

    private void setVideoProcessorFilename(String videoProcessorFilename) {
        this.videoProcessorFilename = videoProcessorFilename;
    }
	private String getVideoProcessorFilename() {
		return videoProcessorFilename;
	}

    private void setEdidFilename(String edidFilename) {
        this.edidFilename = edidFilename;
    }
	private String getEdidFilename() {
		return edidFilename;
	}
	
    /**
     * Accepts only 0 or 1 from the ini, so any other number such as 2 fails parsing instead of
     * being read as true.
     */
    private void setUsbControllerForceUpdate(int usbControllerForceUpdate) throws InvalidFileFormatException {
    	if (usbControllerForceUpdate == 0) {
    		this.usbControllerForceUpdate = false;
    	} else if (usbControllerForceUpdate == 1) {
    		this.usbControllerForceUpdate = true;
    	} else {
    		throw new InvalidFileFormatException("Invalid value " + usbControllerForceUpdate + " for USB Controller Force Update in .ini");
    	}
    }
	public boolean getUsbControllerForceUpdate() {
		return usbControllerForceUpdate;
	}

    private void setVideoProcessorForceUpdate(int videoProcessorForceUpdate) throws InvalidFileFormatException {
    	if (videoProcessorForceUpdate == 0) {
    		this.videoProcessorForceUpdate = false;
    	} else if (videoProcessorForceUpdate == 1) {
    		this.videoProcessorForceUpdate = true;
    	} else {
    		throw new InvalidFileFormatException("Invalid value " + videoProcessorForceUpdate + " for Video Processor Force Update in .ini");
    	}
    }
	public boolean getVideoProcessorForceUpdate() {
		return videoProcessorForceUpdate;
	}
	
    private void setEdidForceUpdate(int edidForceUpdate) throws InvalidFileFormatException {
    	if (edidForceUpdate == 0) {
    		this.edidForceUpdate = false;
    	} else if (edidForceUpdate == 1) {
    		this.edidForceUpdate = true;
    	} else { 
    		throw new InvalidFileFormatException("Invalid value " + edidForceUpdate + " for EDID Force Update in .ini");
    	}
    }
	public boolean getEdidForceUpdate() {
		return edidForceUpdate;
	}
	
	public UpdatePackageParser(File updatePackageFile) throws Exception {
		InputStream iniInputStream = null;
		
		// The readability check runs on the path as given, before a .inogeniupdate path is
		// redirected to the Updater.ini inside it.
		if (!updatePackageFile.canRead()) {
			throw new Exception("Can't read file " + updatePackageFile.getPath());
		}

		if (updatePackageFile.getPath().toLowerCase().endsWith(".inogeniupdate")) {
			// A .inogeniupdate path is treated as a directory: "X.inogeniupdate" becomes
			// "X.inogeniupdate/Updater.ini", which then takes the .ini branch below.
			updatePackageFile = new File(updatePackageFile.getPath() + "/" + "Updater.ini");
		}
		
		if (updatePackageFile.getPath().toLowerCase().endsWith(".zip")) {
			// The zip stays open after construction because the stream and size getters read
			// entries from it later. It is closed in finalize, or at once when the package is
			// refused.
			this.zipFile = new ZipFile(updatePackageFile);
			this.iniDirectory = null;

			for (
					Enumeration<? extends ZipEntry> zipEntries = this.zipFile.entries();
					zipEntries.hasMoreElements();
					) {
				ZipEntry zipEntry = zipEntries.nextElement();
				// The first entry whose name ends in Updater.ini is used, and its path prefix
				// becomes iniDirectory for later lookups.
				if (zipEntry.getName().endsWith("Updater.ini")) {
					this.iniDirectory = zipEntry.getName().substring(0, zipEntry.getName().length() - "Updater.ini".length());
					iniInputStream = this.zipFile.getInputStream(zipEntry);
					break;
				}
			}

			if (iniInputStream == null) {
				this.zipFile.close();
				throw new Exception("No Updater.ini file found in " + updatePackageFile);
			}

		} else if (updatePackageFile.getPath().toLowerCase().endsWith(".ini")) {
			this.zipFile = null;
			this.iniDirectory = updatePackageFile.getParent();
			iniInputStream = new BufferedInputStream(new FileInputStream(updatePackageFile));
		} else {
			// file is not directory, it's not an UpdatePackage and it's not a ZIP
			throw new Exception("Invalid filename " + updatePackageFile.getPath());
		}

		// On a parse failure the archive is closed here, because the constructor throws and no
		// caller gets an object whose finalize could close it; the finally block closes the ini
		// stream in every case.
		try {
			parseIniFile(iniInputStream);
		} catch (Exception e) {
			if (this.zipFile != null) {
				this.zipFile.close();
			}
			throw e;
		} finally {
			iniInputStream.close();
		}
	}

	protected void finalize() throws Throwable {
		if (this.zipFile != null) {
			this.zipFile.close();
		}
	}

	private void parseIniFile(InputStream iniInputStream) throws InvalidFileFormatException, IOException {
		int[] majorMinor;
		
		Ini updaterIni = new Ini(iniInputStream);

		setDeviceType(updaterIni.get("Hardware", "Device Type"));

		majorMinor = parseMajorMinorVersionNumber(updaterIni.get("File Version", "version"));
		// Only 0.0 and 1.x with x from 0 to 255 pass: a major above 1 is refused, and major 0
		// needs minor 0.
		if (majorMinor[0] > 1 || (majorMinor[0] == 0 && majorMinor[1] > 0) ||
				majorMinor[0] > 0xff || majorMinor[1] > 0xff ||
				majorMinor[0] < 0 || majorMinor[1] < 0) {
			throw new InvalidFileFormatException("Invalid .ini version, " +
					"please update InogeniUpdater or " + 
					"verify update package file");
		}
		// Packs major and minor into one int, for example "1.3" gives 0x0103, which is 259.
		setIniVersion(majorMinor[0]<<8 | majorMinor[1]);

		majorMinor = parseMajorMinorVersionNumber(updaterIni.get("Device Version", "USB Controller"));
		// Each part must fit in a byte, so "2.10" is accepted as 0x020A (522), but "256.0" is
		// refused.
		if (majorMinor[0] > 0xff || majorMinor[1] > 0xff ||
				majorMinor[0] < 0 || majorMinor[1] < 0) {
			throw new InvalidFileFormatException("Invalid USB Controller version in .ini, " +
					"please verify update package file");
		}
		setUsbControllerVersion(majorMinor[0]<<8 | majorMinor[1]);

		majorMinor = parseMajorMinorVersionNumber(updaterIni.get("Device Version", "Video Processor"));
		// Video Processor parts are held to 0 through 15 each, a tighter limit than the USB
		// Controller; "2.5" packs to 0x0205 (517).
		if (majorMinor[0] > 0x0f || majorMinor[1] > 0x0f ||
				majorMinor[0] < 0 || majorMinor[1] < 0) {
			throw new InvalidFileFormatException("Invalid Video Processor version in .ini, " +
					"please verify update package file");
		}
		setVideoProcessorVersion(majorMinor[0]<<8 | majorMinor[1]);

		try {
			// EDID is a single integer, not major.minor; a missing key also ends up here, since
			// Integer.parseInt(null) throws NumberFormatException.
			majorMinor = new int[] { Integer.parseInt(updaterIni.get("Device Version", "EDID")) };
		} catch (NumberFormatException e) {
			if (getDeviceType().equals("SDI2USB3")) {
				// SDI2USB3 doesn't have EDID, so its version is left at 0
				majorMinor = new int[] { 0 };
			} else {
				throw new InvalidFileFormatException("Invalid EDID version in .ini");
			}
		}

		// The 0 to 255 range is checked after the SDI2USB3 fallback, which always passes it.
		if (majorMinor[0] > 0xff ||
				majorMinor[0] < 0) {
			throw new InvalidFileFormatException("Invalid EDID version in .ini, " +
					"please verify update package file");
		}
		setEdidVersion(majorMinor[0]);

		// The firmware names are stored as read, without checking them here; a bad or absent name
		// surfaces only when the matching stream or size getter looks it up.
		setUsbControllerFilename(updaterIni.get("Device Firmware", "USB Controller"));
		setVideoProcessorFilename(updaterIni.get("Device Firmware", "Video Processor"));
		setEdidFilename(updaterIni.get("Device Firmware", "EDID"));

		setUsbControllerForceUpdate(updaterIni.get("Force Update", "USB Controller", int.class));
		setVideoProcessorForceUpdate(updaterIni.get("Force Update", "Video Processor", int.class));
		setEdidForceUpdate(updaterIni.get("Force Update", "EDID", int.class));
	}

	/* parseMajorMinorVersionNumber
	 * Parses major and minor part of version in String format
	 * Returns major and minor version as array of two integers
	 * an InvalidFileFormatException is thrown if the string doesn't have
	 * exactly two dot-separated parts:
	 *   <Int>.<Int>
	 */
	int[] parseMajorMinorVersionNumber(String version) throws InvalidFileFormatException {
		// Splits on a literal dot, so "1.2.3" or "12" gives the wrong part count, and a
		// non-numeric part such as "1.a" throws NumberFormatException from Integer.parseInt.
		String[] parts = version.split("\\.");
		if (parts.length != 2) {
			throw new InvalidFileFormatException("Invalid version number in INI file");
		}
		
		int[] result = new int[2];

		result[0] = Integer.parseInt(parts[0]);
		result[1] = Integer.parseInt(parts[1]);
		
		return result;
	}
	
	private InputStream getInputStream(String filename) throws IOException {
		if (zipFile == null) {
			// Resolves the name under the ini's parent directory; the readability check turns a
			// missing file into an IOException that names the path.
			File file = new File(iniDirectory, filename);
			if (!file.canRead()) {
				throw new IOException(file + ": No such file");
			}
			return new BufferedInputStream(new FileInputStream(file));
		} else {
			// The zip entry stream is wrapped for buffering; it reads from the archive held open
			// in zipFile.
			return new BufferedInputStream(zipFile.getInputStream(getZipEntry(filename)));
		}
	}

	private long getFileSize(String filename) throws IOException {
		if (zipFile == null) {
			File file = new File(iniDirectory, filename);
			// File.length returns 0 for a file that does not exist, so unlike getInputStream this
			// path raises no error for a missing file.
			return file.length();
		} else {
			// Returns the entry's recorded uncompressed size, which ZipEntry reports as -1 when
			// the archive does not record it.
			return getZipEntry(filename).getSize();
		}
	}

	private ZipEntry getZipEntry(String filename) throws IOException {
		// Concatenates with no separator, relying on iniDirectory ending in "/" or being "" for a
		// root-level Updater.ini.
		ZipEntry entry = zipFile.getEntry(iniDirectory+filename);
		if (entry == null) {
			throw new IOException(iniDirectory + filename + ": No such file");
		}
		return entry;
	}

	public InputStream getReleaseNotesInputStream() throws IOException {
		// The release notes name is fixed and is looked up next to Updater.ini, not read from the
		// ini.
		return getInputStream("ReleaseNotes.txt");
	}

	public InputStream getUsbControllerInputStream() throws IOException {
		// Each firmware getter goes through the filename taken from the ini's Device Firmware
		// section, so it reads from the zip or from disk according to how the package was opened.
		return getInputStream(getUsbControllerFilename());
	}

	public InputStream getVideoProcessorInputStream() throws IOException {
		return getInputStream(getVideoProcessorFilename());
	}

	public InputStream getEdidInputStream() throws IOException {
		return getInputStream(getEdidFilename());
	}

	public long getUsbControllerFileSize() throws IOException {
		// The sizes come from the same sources as the streams, so a caller can get a firmware's
		// size before reading it.
		return getFileSize(getUsbControllerFilename());
	}
	
	public long getVideoProcessorFileSize() throws IOException {
		return getFileSize(getVideoProcessorFilename());
	}

	public long getEdidFileSize() throws IOException {
		return getFileSize(getEdidFilename());
	}
}
