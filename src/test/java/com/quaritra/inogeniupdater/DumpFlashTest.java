/*
 * Programs the three parts directly with the firmware fixtures of UpdatePackageParserTest, then
 * opens an InogeniUpdater window, presses its Dump flash button and compares the files it wrote in
 * the working directory with those images. The window is built and clicked on the Swing event
 * thread through invokeAndWait, while the test thread polls the component tree for texts to
 * appear. UpdateTest reuses find and waitFor.
 */
package com.quaritra.inogeniupdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import com.quaritra.inogeni.InogeniDevice;
import com.quaritra.inogeni.InogeniManager;

/**
 * The window on the stand-in device of stubs/. It needs a display, such as Xvfb's.
 */
public class DumpFlashTest {

    /**
     * Depth-first search of the component tree; only a JLabel or AbstractButton whose text equals
     * the given text matches. Returns the first match found, or null.
     */
    static Component find(Container container, String text) {
        for (Component component : container.getComponents()) {
            if ((component instanceof JLabel && text.equals(((JLabel) component).getText()))
                    || (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())))
                return component;
            if (component instanceof Container) {
                Component found = find((Container) component, text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * Polls up to 200 times with 100 ms pauses, about 20 seconds, then searches once more and
     * fails with the text as the message if it is still absent.
     */
    static Component waitFor(Container container, String text) throws InterruptedException {
        for (int i = 0; i < 200 && find(container, text) == null; i++)
            Thread.sleep(100);
        Component found = find(container, text);
        assertNotNull(text, found);
        return found;
    }

    @Test
    public void dumpFlashButtonWritesEachPartToItsFile() throws Exception {
        // Skips rather than fails when there is no display.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        InogeniDevice device = InogeniManager.getInstance().getDevice();
        PropertyChangeSupport support = new PropertyChangeSupport(this);
        byte[] fx3 = UpdatePackageParserTest.FX3, fpga = UpdatePackageParserTest.FPGA, edid = UpdatePackageParserTest.EDID;
        device.programFx3(new ByteArrayInputStream(fx3), fx3.length, support, "progress");
        device.programFpga(new ByteArrayInputStream(fpga), fpga.length, support, "progress");
        device.programEdid(new ByteArrayInputStream(edid), edid.length, support, "progress");

        InogeniUpdater[] window = new InogeniUpdater[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new InogeniUpdater());
        // Waiting for the device type first lets the window finish finding the device before the
        // button is used.
        waitFor(window[0], "DVI2USB3");
        AbstractButton dumpFlash = (AbstractButton) waitFor(window[0], "Dump flash");
        SwingUtilities.invokeAndWait(dumpFlash::doClick);
        waitFor(window[0], "All devices dumped");

        // The dump files are read relative to the working directory under these three names.
        assertArrayEquals(fx3, Files.readAllBytes(new File("usb_controller.img").toPath()));
        assertArrayEquals(fpga, Files.readAllBytes(new File("video_processor.bin").toPath()));
        assertArrayEquals(edid, Files.readAllBytes(new File("edid.bin").toPath()));
    }
}
