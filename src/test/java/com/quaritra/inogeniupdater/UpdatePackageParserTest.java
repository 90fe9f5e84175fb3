/*
 * Builds update packages in a temporary folder as a zip, as a bare Updater.ini beside its files,
 * and as a folder named .inogeniupdate. It checks that UpdatePackageParser reads the device type,
 * the versions packed as major << 8 | minor, the force flags, the firmware streams and sizes, and
 * the release notes, and that it refuses malformed packages. The static fixtures (FX3, FPGA, EDID,
 * bytes, ini, files, zip) are shared with DumpFlashTest and UpdateTest.
 */
package com.quaritra.inogeniupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdatePackageParserTest {
    /**
     * Different sizes and seeds keep the three images distinguishable from one another.
     */
    static final byte[] FX3 = bytes(300, 1);
    static final byte[] FPGA = bytes(1000, 2);
    static final byte[] EDID = bytes(256, 3);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each byte is (i * 31 + seed) cut to 8 bits, so a given size and seed always give the same
     * content.
     */
    static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i * 31 + seed);
        return bytes;
    }

    /**
     * The edid argument is a whole line in [Device Version], so "" leaves the EDID version out;
     * edidForce becomes the EDID force flag. The other versions are fixed at 1.2 and 3.5, with
     * force flags 0 and 1.
     */
    static String ini(String fileVersion, String deviceType, String edid, String edidForce) {
        return "[File Version]\nversion=" + fileVersion + "\n"
                + "[Hardware]\nDevice Type=" + deviceType + "\n"
                + "[Device Version]\nUSB Controller=1.2\nVideo Processor=3.5\n" + edid + "\n"
                + "[Device Firmware]\nUSB Controller=fx3.img\nVideo Processor=fpga.bin\nEDID=edid.bin\n"
                + "[Force Update]\nUSB Controller=0\nVideo Processor=1\nEDID=" + edidForce + "\n";
    }

    /** A package's files: Updater.ini, the three firmware files and the release notes. */
    static Map<String, byte[]> files(String ini) {
        // The LinkedHashMap keeps insertion order, so zip entries and folder files are written
        // with Updater.ini first.
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        files.put("Updater.ini", ini.getBytes(StandardCharsets.UTF_8));
        files.put("fx3.img", FX3);
        files.put("fpga.bin", FPGA);
        files.put("edid.bin", EDID);
        files.put("ReleaseNotes.txt", "Fixes\n".getBytes(StandardCharsets.UTF_8));
        return files;
    }

    /**
     * The prefix is put before each entry name, e.g. "pkg/" places every file in a sub-folder of
     * the zip. Closing the stream finishes the archive before it is returned.
     */
    static File zip(File zip, String prefix, Map<String, byte[]> files) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(prefix + file.getKey()));
                out.write(file.getValue());
            }
        }
        return zip;
    }

    private File folder(String name, Map<String, byte[]> files) throws IOException {
        File folder = temp.newFolder(name);
        for (Map.Entry<String, byte[]> file : files.entrySet())
            Files.write(new File(folder, file.getKey()).toPath(), file.getValue());
        return folder;
    }

    /**
     * Reads the whole stream and closes it, so no parser stream is left open.
     */
    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void zipWithIniInSubFolder() throws Exception {
        File zip = zip(temp.newFile("update.zip"), "pkg/", files(ini("1.0", "DVI2USB3", "EDID=7", "0")));
        UpdatePackageParser parser = new UpdatePackageParser(zip);

        assertEquals("DVI2USB3", parser.getDeviceType());
        // File version "1.0" packs to 0x0100.
        assertEquals(0x0100, parser.getIniVersion());
        assertEquals(0x0102, parser.getUsbControllerVersion());
        assertEquals(0x0305, parser.getVideoProcessorVersion());
        assertEquals(7, parser.getEdidVersion());
        // A force value of 0 reads as false and 1 as true.
        assertFalse(parser.getUsbControllerForceUpdate());
        assertTrue(parser.getVideoProcessorForceUpdate());
        assertFalse(parser.getEdidForceUpdate());
        assertArrayEquals(FX3, read(parser.getUsbControllerInputStream()));
        assertArrayEquals(FPGA, read(parser.getVideoProcessorInputStream()));
        assertArrayEquals(EDID, read(parser.getEdidInputStream()));
        assertEquals(FX3.length, parser.getUsbControllerFileSize());
        assertEquals(FPGA.length, parser.getVideoProcessorFileSize());
        assertEquals(EDID.length, parser.getEdidFileSize());
        assertEquals("Fixes\n", new String(read(parser.getReleaseNotesInputStream()), StandardCharsets.UTF_8));
    }

    @Test
    public void bareIniReadsFilesBesideIt() throws Exception {
        File folder = folder("plain", files(ini("1.0", "DVI2USB3", "EDID=7", "1")));
        // Given the ini file itself, the parser is expected to find the firmware and notes in the
        // same folder.
        UpdatePackageParser parser = new UpdatePackageParser(new File(folder, "Updater.ini"));

        assertTrue(parser.getEdidForceUpdate());
        assertArrayEquals(FPGA, read(parser.getVideoProcessorInputStream()));
        assertEquals(FPGA.length, parser.getVideoProcessorFileSize());
        assertEquals("Fixes\n", new String(read(parser.getReleaseNotesInputStream()), StandardCharsets.UTF_8));
    }

    @Test
    public void inogeniupdateFolderReadsItsUpdaterIni() throws Exception {
        File folder = folder("update.inogeniupdate", files(ini("1.0", "DVI2USB3", "EDID=7", "0")));
        // Given the folder, the parser is expected to read the Updater.ini inside it.
        UpdatePackageParser parser = new UpdatePackageParser(folder);

        assertEquals(0x0102, parser.getUsbControllerVersion());
        assertArrayEquals(EDID, read(parser.getEdidInputStream()));
        assertEquals(EDID.length, parser.getEdidFileSize());
    }

    /**
     * Any exception counts as a refusal.
     */
    private void assertRefused(File file) {
        try {
            new UpdatePackageParser(file);
            fail("accepted " + file);
        } catch (Exception expected) {
        }
    }

    @Test
    public void refusesBadPackages() throws Exception {
        // A newer file version 2.0, a force value of 2, and a non-numeric EDID version are each
        // expected to be refused.
        assertRefused(zip(temp.newFile("newer.zip"), "", files(ini("2.0", "DVI2USB3", "EDID=7", "0"))));
        assertRefused(zip(temp.newFile("force.zip"), "", files(ini("1.0", "DVI2USB3", "EDID=7", "2"))));
        assertRefused(zip(temp.newFile("edid.zip"), "", files(ini("1.0", "DVI2USB3", "EDID=x", "0"))));

        // The ini text does not matter here, since Updater.ini is removed from the package.
        Map<String, byte[]> noIni = files("");
        noIni.remove("Updater.ini");
        assertRefused(zip(temp.newFile("noini.zip"), "", noIni));
        // An empty file that is neither zip, ini nor folder.
        assertRefused(temp.newFile("update.txt"));

        // SDI2USB3 has no EDID, so its package may leave the version out.
        new UpdatePackageParser(zip(temp.newFile("sdi.zip"), "", files(ini("1.0", "SDI2USB3", "", "0"))));
    }

    /**
     * The test passes only if building the parser or asking for the absent release notes throws an
     * IOException.
     */
    @Test(expected = IOException.class)
    public void zipWithoutReleaseNotesFailsToShowThem() throws Exception {
        Map<String, byte[]> files = files(ini("1.0", "DVI2USB3", "EDID=7", "0"));
        files.remove("ReleaseNotes.txt");
        new UpdatePackageParser(zip(temp.newFile("update.zip"), "", files)).getReleaseNotesInputStream();
    }
}
