/*
 * Drives a whole update through the window. It selects a zip package in the file chooser, waits
 * for the version line, and presses Update. It then checks that the button is disabled as soon as
 * the click returns, waits for "Done" and reads each part back from the device to compare with the
 * package firmware.
 */
package com.quaritra.inogeniupdater;

import static com.quaritra.inogeniupdater.DumpFlashTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quaritra.inogeni.InogeniDevice;
import com.quaritra.inogeni.InogeniManager;

/**
 * The window on the stand-in device of stubs/, whose versions (1.0, 1.0 and 1) all differ from
 * the package's. It needs a display, such as Xvfb's.
 */
public class UpdateTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Looks for a showing JDialog whose content pane's first component is a JFileChooser, polling
     * 200 times at 100 ms. The final return is only reached after fail has already thrown.
     */
    private static JFileChooser waitForChooser() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows())
                if (window.isShowing() && window instanceof JDialog
                        && ((JDialog) window).getContentPane().getComponent(0) instanceof JFileChooser)
                    return (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
            Thread.sleep(100);
        }
        fail("no file chooser");
        return null;
    }

    private byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void updateProgramsThePackageAndCannotBeStartedTwice() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File zip = UpdatePackageParserTest.zip(temp.newFile("update.zip"), "pkg/",
                UpdatePackageParserTest.files(UpdatePackageParserTest.ini("1.0", "DVI2USB3", "EDID=7", "0")));
        InogeniUpdater[] window = new InogeniUpdater[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new InogeniUpdater());
        waitFor(window[0], "DVI2USB3");

        AbstractButton selectFile = (AbstractButton) waitFor(window[0], "Select package file");
        // invokeLater, because a modal chooser opened by the click does not return until it is
        // closed; invokeAndWait would block this thread before it could find the chooser.
        SwingUtilities.invokeLater(selectFile::doClick);
        JFileChooser chooser = waitForChooser();
        // Selecting and approving on the event thread closes the chooser as if the user had opened
        // the zip.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(zip);
            chooser.approveSelection();
        });
        // The device's default USB3 controller version is 1.0 and the package's is 1.2, so this
        // line shows the package was read.
        waitFor(window[0], "1.0 -> 1.2");

        AbstractButton update = (AbstractButton) waitFor(window[0], "Update");
        boolean[] enabled = new boolean[1];
        // Clicking and reading the enabled state in one event-thread task means no other event can
        // run between the two steps.
        SwingUtilities.invokeAndWait(() -> {
            update.doClick();
            enabled[0] = update.isEnabled();
        });
        assertFalse("Update can be pressed again while the device is programmed", enabled[0]);
        waitFor(window[0], "Done");

        // Reads the parts back through a fresh device lookup after "Done", and compares them with
        // the package's firmware.
        InogeniDevice device = InogeniManager.getInstance().getDevice();
        PropertyChangeSupport support = new PropertyChangeSupport(this);
        File fx3 = temp.newFile(), fpga = temp.newFile(), edid = temp.newFile();
        device.readFx3(fx3, support, "progress");
        device.readFpga(fpga, support, "progress");
        device.readEdid(edid, support, "progress");
        assertArrayEquals(UpdatePackageParserTest.FX3, read(fx3));
        assertArrayEquals(UpdatePackageParserTest.FPGA, read(fpga));
        assertArrayEquals(UpdatePackageParserTest.EDID, read(edid));
    }
}
