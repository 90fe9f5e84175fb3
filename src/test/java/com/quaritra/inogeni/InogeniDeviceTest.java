/*
 * Checks InogeniDevice against the emulated HIDDevice in stubs/, reached through InogeniManager:
 * decoding of the info answer, programming and reading back each part with progress events, reset
 * closing the handle, and an unplugged device raising InogeniDeviceDisconnectedException. The
 * emulated flash is a static array, so what one test programs stays for later tests in the same
 * run. System.setProperty is JVM-wide, so the stub.* values set here also stay set afterwards.
 * Plugging back in after each test keeps an unplug test from breaking the tests that follow it.
 */
package com.quaritra.inogeni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.codeminders.hidapi.HIDManager;

/**
 * Runs on the stand-in device of stubs/.
 */
public class InogeniDeviceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Plugged state is static in HIDManager; without resetting it, every later device() call would
     * find no device.
     */
    @After
    public void plugIn() {
        HIDManager.setPlugged(true);
    }

    /**
     * Fails the test when InogeniManager finds no device, so callers never get null.
     */
    private static InogeniDevice device() throws IOException {
        InogeniDevice device = InogeniManager.getInstance().getDevice();
        assertNotNull(device);
        return device;
    }

    @Test
    public void readsVersionsAndVideoInput() throws IOException {
        // The info answer holds major and minor in separate bytes, and InogeniDevice packs them as
        // major << 8 | minor, so "1.2" becomes 0x0102 and "3.5" becomes 0x0305.
        System.setProperty("stub.fx3Version", "1.2");
        System.setProperty("stub.fpgaVersion", "3.5");
        System.setProperty("stub.edidVersion", "7");
        // 1920 and 1080 go out as two big-endian bytes each, the "i" sets the interlaced byte to
        // 1, and 59.94 is sent as round(5994.0) = 5994, which InogeniDevice divides by 100.0;
        // hence the 0.001 delta.
        System.setProperty("stub.video", "1920x1080i@59.94");
        InogeniDevice device = device();
        device.updateInformation();

        // stub.productId is left at its 0x0001 default, the product id of DVI2USB3.
        assertEquals("DVI2USB3", device.getDeviceType());
        assertEquals(0x0102, device.getFx3Version());
        assertEquals(0x0305, device.getFpgaVersion());
        assertEquals(7, device.getEdidVersion());
        assertTrue(device.getVideoPresent());
        assertEquals(1920, device.getVideoWidth());
        assertEquals(1080, device.getVideoHeight());
        assertTrue(device.getVideoInterlaced());
        assertEquals(59.94, device.getVideoFps(), 0.001);

        // "none" does not match the video pattern, so byte 6 of the answer stays 0.
        System.setProperty("stub.video", "none");
        device.updateInformation();
        assertFalse(device.getVideoPresent());
    }

    /**
     * The fill depends on size as well as on i, so images of different lengths hold different
     * bytes; the byte cast wraps the values.
     */
    private static byte[] image(int size) {
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++)
            image[i] = (byte) (i * 7 + size);
        return image;
    }

    /** Checks that the progress ended at 100, and starts it afresh. */
    private static void assertDone(List<Integer> progress) {
        // program and read both end with a call at done == size, so the last event is 100 even
        // when the loop already fired it. Clearing the list leaves the next call's check only its
        // own events.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        progress.clear();
    }

    private void assertReadBack(byte[] image, File file) throws IOException {
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void programsEachPartAndReadsItBack() throws IOException {
        // None of the sizes is a multiple of 56: 5000 is 89 chunks plus 16 bytes, 3001 is 53 plus
        // 33, and 256 is 4 plus 32. Each part therefore ends with a short write and a short read.
        byte[] fx3 = image(5000), fpga = image(3001), edid = image(256);
        List<Integer> progress = new ArrayList<Integer>();
        PropertyChangeSupport support = new PropertyChangeSupport(this);
        support.addPropertyChangeListener("progress", event -> progress.add((Integer) event.getNewValue()));
        InogeniDevice device = device();

        device.programFx3(new ByteArrayInputStream(fx3), fx3.length, support, "progress");
        // 5000 bytes in 90 writes fire many distinct percentages, the first being 56 * 100 / 5000
        // = 1.
        assertTrue(progress.size() > 2);
        assertDone(progress);
        device.programFpga(new ByteArrayInputStream(fpga), fpga.length, support, "progress");
        assertDone(progress);
        device.programEdid(new ByteArrayInputStream(edid), edid.length, support, "progress");
        assertDone(progress);

        // Reading only after all three parts are programmed shows that writing one part leaves the
        // others intact.
        File fx3File = temp.newFile(), fpgaFile = temp.newFile(), edidFile = temp.newFile();
        device.readFx3(fx3File, support, "progress");
        assertDone(progress);
        device.readFpga(fpgaFile, support, "progress");
        assertDone(progress);
        device.readEdid(edidFile, support, "progress");
        assertDone(progress);
        assertReadBack(fx3, fx3File);
        assertReadBack(fpga, fpgaFile);
        assertReadBack(edid, edidFile);
    }

    @Test
    public void resetClosesTheDeviceUntilItIsFoundAgain() throws IOException {
        InogeniDevice device = device();
        // Reset expects no answer; the emulated device marks its handle closed on that command.
        device.resetDevice();
        assertTrue(device.isClosed());

        // After a reset, the test expects InogeniManager to hand out a new object with an open
        // handle; updateInformation on it proves the handle works.
        InogeniDevice again = device();
        assertNotSame(device, again);
        assertFalse(again.isClosed());
        again.updateInformation();
    }

    @Test
    public void unpluggedDeviceIsDisconnected() throws IOException {
        InogeniDevice device = device();
        // While unplugged, every write on the emulated handle throws IOException, and
        // InogeniDevice.send closes the device and wraps the error.
        HIDManager.setPlugged(false);
        try {
            device.updateInformation();
            fail("no exception");
        } catch (InogeniDeviceDisconnectedException expected) {
        }
        assertTrue(device.isClosed());
        // While unplugged, HIDManager lists no devices, and the manager is expected to return
        // null.
        assertNull(InogeniManager.getInstance().getDevice());
    }
}
