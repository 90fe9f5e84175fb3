/*
 * Swing window that loads a firmware update package, watches for a connected device and programs
 * its USB3 controller, video processor and EDID. A daemon timer polls the device manager,
 * refreshes the device's readings and queues updateDeviceInformation on the event thread. That
 * method compares device and package versions, sets the three update flags and decides whether
 * Update is enabled. Choosing a file builds an UpdatePackageParser and triggers the same refresh.
 * Update copies the flags, opens the needed package streams and hands them to a SwingWorker that
 * programs each part, resets the device and clears currentDevice so polling looks it up again.
 * Device work is serialized by locking on the device object, the flags by locking on the frame,
 * and worker progress reaches the progress bar through propertyChange.
 */
package com.quaritra.inogeniupdater;

import com.quaritra.inogeni.InogeniDevice;
import com.quaritra.inogeni.InogeniDeviceDisconnectedException;
import com.quaritra.inogeni.InogeniManager;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The frame listens to its update worker's property changes to drive the progress bar; all
 * components are built once in initComponents.
 */
public class InogeniUpdater extends JFrame implements PropertyChangeListener {
    /**
     * Shown in the window title through the format string in initComponents.
     */
    private String appVersion = "2.0";

    private static final long serialVersionUID = 2L;

    /**
     * Held device, or null when none is connected or right after a reset; written by the polling
     * timer thread and the update worker, read on the event thread.
     */
    private InogeniDevice currentDevice;
    /**
     * Null until a chosen file parses; set back to null when a later file fails to parse.
     */
    private UpdatePackageParser updatePackageParser;

    /**
     * Which parts the next update programs; recomputed by updateDeviceInformation and copied by
     * update(), both under this object's lock.
     */
    private boolean updateUsb3Controller = false;
    private boolean updateVideoProcessor = false;
    private boolean updateEdid = false;

    private JLabel statusMessage;
    private JProgressBar progressBar;
    private JButton update;
    private JButton showReleaseNotes;

    private JLabel deviceTypeValue;
    private JLabel usb3ControllerVersionValue;
    private JLabel videoProcessorVersionValue;
    private JLabel edidVersionValue;
    private JLabel videoInputResolutionValue;
    private JLabel videoInputFramerateValue;

    private Timer timer;
    /**
     * Most recent update worker; updateDeviceInformation keeps Update disabled until this worker
     * reports done.
     */
    private SwingWorker<Void, String> updateWorker;

    /**
     * True when the JavaFX chooser class can be loaded; initComponents turns it off again if the
     * JavaFX runtime can't be started.
     */
    private static boolean useFX = false;

    static {
        try {
            // loadClass throws when the class is missing rather than returning null, so in that
            // case the empty catch leaves the flag false.
            useFX = InogeniUpdater.class.getClassLoader().loadClass("javafx.stage.FileChooser") != null;
        } catch (Exception e) {}
    }

    public static void main(String[] args) {
        // The frame is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new InogeniUpdater().setVisible(true);
            }
        });
    }

    /**
     * Displays a FileChooser (using either JavaFX if available or JFileChooser)
     */
    private void selectUpdatePackage() {
        File file = null;
        // The JavaFX dialog must run on the JavaFX thread, so it is wrapped in a FutureTask and
        // the event thread blocks on get() until the user closes it.
        if (useFX) {
            FutureTask<File> chooseFileTask = new FutureTask<File>(new Callable<File>() {
                @Override
                public File call() throws Exception {
                    FileChooser fileChooser = new FileChooser();
                    fileChooser.setTitle("Choose Inogeni update package");
                    fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                            "*.zip, *.ini, *.inogeniupdate", "*.zip", "*.ini", "*.inogeniupdate"));
                    return fileChooser.showOpenDialog(null);
                }
            });
            Platform.runLater(chooseFileTask);
            try {
                // Any failure of the task or of the wait is treated like a cancelled dialog.
                file = chooseFileTask.get();
            } catch (Exception e) {
                file = null;
            }
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle("Choose Inogeni update package");
            // This filter accepts only zip and ini, while the JavaFX chooser accepts one more
            // extension.
            fileChooser.setFileFilter(new FileNameExtensionFilter("Inogeni update package (*.zip, *.ini)", "zip", "ini"));
            int returnVal = fileChooser.showOpenDialog(getContentPane());
            if (returnVal == JFileChooser.APPROVE_OPTION)
                file = fileChooser.getSelectedFile();
        }

        // A cancelled dialog leaves file null, so the previously loaded package and all its state
        // are kept.
        if (file != null) {
            try {
                // Release notes become available at once, but Update is left to the refresh below,
                // since it also depends on the connected device's type.
                updatePackageParser = new UpdatePackageParser(file);
                showReleaseNotes.setEnabled(true);
                statusMessage.setText(file.getName());
                statusMessage.setToolTipText(file.toString());
                updateDeviceInformation();
            } catch (Exception e) {
                // A package that fails to parse clears everything tied to the previous package,
                // and the parser's exception message is shown.
                updatePackageParser = null;
                update.setEnabled(false);
                showReleaseNotes.setEnabled(false);
                JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                statusMessage.setText("No file selected");
                statusMessage.setToolTipText(null);
            }
        }
    }

    /**
     * Opens a dialog showing the release notes contained in the update package
     */
    private void showReleaseNotes() {
        // Each call creates a new dialog without an owner frame, holding the whole release notes
        // text.
        JDialog dialog = new JDialog();
        dialog.setTitle("Release Notes");
        JTextArea textArea = new JTextArea();
        textArea.setEditable(false);
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(textArea);
        // Only reachable once a package has parsed, since the button is enabled only then;
        // try-with-resources closes the notes stream whether reading succeeds or fails.
        try (Reader reader = new InputStreamReader(updatePackageParser.getReleaseNotesInputStream())) {
            textArea.read(reader, null);
            dialog.add(scrollPane);
            dialog.pack();
            dialog.setVisible(true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Programs the device with the firmware contained in the update package
     * @throws IOException
     */
    private void update() throws IOException {
        boolean updateUsb3Controller;
        boolean updateVideoProcessor;
        boolean updateEdid;
        // The flags are copied under the lock so a refresh running meanwhile can't change which
        // parts this run programs; the worker below reads these locals, which shadow the fields.
        synchronized(this) {
            updateUsb3Controller = this.updateUsb3Controller;
            updateVideoProcessor = this.updateVideoProcessor;
            updateEdid = this.updateEdid;
        }

        InputStream usb3ControllerStream = null;
        long usb3ControllerFileSize = 0;
        if (updateUsb3Controller) {
            // Streams are opened here on the event thread before the worker starts; an IOException
            // from opening them propagates to the Update button's listener, which shows it.
            usb3ControllerStream = updatePackageParser.getUsbControllerInputStream();
            usb3ControllerFileSize = updatePackageParser.getUsbControllerFileSize();
        }

        InputStream videoProcessorStream = null;
        long videoProcessorFileSize = 0;
        if (updateVideoProcessor) {
            videoProcessorStream = updatePackageParser.getVideoProcessorInputStream();
            videoProcessorFileSize = updatePackageParser.getVideoProcessorFileSize();
        }

        InputStream edidStream = null;
        long edidFileSize = 0;
        // This device type has no EDID, so its stream stays null even if the EDID flag is set.
        if (currentDevice.getDeviceType().equals("SDI2USB3")) {
            // SDI2USB3 has no EDID to program
        } else if (updateEdid){
            edidStream = updatePackageParser.getEdidInputStream();
            edidFileSize = updatePackageParser.getEdidFileSize();
        }

        // final references to use in SwingWorker
        final InputStream finalUsb3ControllerStream = usb3ControllerStream;
        final long finalUsb3ControllerFileSize = usb3ControllerFileSize;
        final InputStream finalVideoProcessorStream = videoProcessorStream;
        final long finalVideoProcessorFileSize = videoProcessorFileSize;
        final InputStream finalEdidStream = edidStream;
        final long finalEdidFileSize = edidFileSize;

        // Programs the parts in a fixed order (USB3 controller, video processor, EDID) and then
        // resets the device; status text goes through publish so the label is only changed on the
        // event thread.
        SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
            @Override
            public Void doInBackground() {
                try {
                    // Holding the device's lock keeps the polling timer from calling
                    // updateInformation while the device is being programmed.
                    synchronized(currentDevice) {
                        if (updateUsb3Controller) {
                            publish("Updating USB3 Controller");
                            // The worker's own property-change support is passed with the property
                            // name "progress"; this frame is registered on it, so each progress
                            // event reaches propertyChange.
                            currentDevice.programFx3(finalUsb3ControllerStream, finalUsb3ControllerFileSize, getPropertyChangeSupport(), "progress");
                        }
                        if (updateVideoProcessor) {
                            publish("Updating Video Processor");
                            currentDevice.programFpga(finalVideoProcessorStream, finalVideoProcessorFileSize, getPropertyChangeSupport(), "progress");
                        }
                        if (!currentDevice.getDeviceType().equals("SDI2USB3")) {
                            if (updateEdid) {
                                publish("Updating EDID");
                                currentDevice.programEdid(finalEdidStream, finalEdidFileSize, getPropertyChangeSupport(), "progress");
                            }
                        }

                        // When no part needed programming, the device is neither reset nor
                        // cleared.
                        if (!updateUsb3Controller && !updateVideoProcessor && !updateEdid) {
                            publish("Already up-to-date");
                        } else {
                            publish("Resetting device");
                            // A one-second pause comes before the reset.
                            Thread.sleep(1000);
                            currentDevice.resetDevice();
                            // With the field cleared, the next poll asks the manager for a device
                            // again and rereads its versions.
                            currentDevice = null;
                            publish("Done");
                        }
                    }
                } catch (final InogeniDeviceDisconnectedException e) {
                    // Dialogs are posted to the event thread because doInBackground runs on a
                    // worker thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(InogeniUpdater.this, "Device disconnected, device may be corrupted", "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } catch (final IOException e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            JOptionPane.showMessageDialog(InogeniUpdater.this, "Unknown error, device may be corrupted\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } catch (InterruptedException e) {
                    // finishing, do nothing
                } finally {
                    // Streams of parts that were not programmed are closed too.
                    for (InputStream stream : new InputStream[] { finalUsb3ControllerStream, finalVideoProcessorStream, finalEdidStream }) {
                        // Null entries are parts that were not selected; a failed close is ignored
                        // so the remaining streams still get closed.
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                // nothing left to release
                            }
                        }
                    }
                }
                return null;
            }
            @Override
            public void process(List<String> msg) {
                // Display last returned item (see javadoc for SwingWorker)
                statusMessage.setText(msg.get(msg.size()-1));
                statusMessage.setToolTipText(null);
            }
        };
        // Registers this frame so the worker's progress events drive the progress bar.
        worker.addPropertyChangeListener(this);
        // Update stays disabled until this worker is done, so a second click can't start another.
        updateWorker = worker;
        update.setEnabled(false);
        worker.execute();
    }

    private void readFlash() {
        // Writes the USB3 controller, video processor and EDID images one after another to three
        // fixed file names in the working directory, holding the device lock throughout.
        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            public Void doInBackground() throws IOException {
                synchronized(currentDevice) {
                    statusMessage.setText("Dumping USB Controller to usb_controller.img");
                    statusMessage.setToolTipText(null);
                    currentDevice.readFx3(new File("usb_controller.img"), getPropertyChangeSupport(), "progress");
                    statusMessage.setText("Dumping Video Processor to video_processor.bin");
                    currentDevice.readFpga(new File("video_processor.bin"), getPropertyChangeSupport(), "progress");
                    statusMessage.setText("Dumping EDID to edid.bin");
                    currentDevice.readEdid(new File("edid.bin"), getPropertyChangeSupport(), "progress");
                    statusMessage.setText("All devices dumped");
                }
                return null;
            }
        };
        worker.execute();
    }

    /**
     * Creates new form InogeniUpdater
     */
    public InogeniUpdater() {
        // Components are built first because the timer's first run starts immediately and its
        // refresh writes to the labels.
        initComponents();

        // A daemon timer, so it does not keep the JVM running. It first runs immediately, then
        // 500 ms after each run ends, so runs delayed by a dialog are not made up in a burst.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    // Asks the manager for a device only when none is held or the current one is
                    // closed. Right after that it sleeps 2 s on the timer thread.
                    // Read once, as the update worker may clear the field at any time.
                    InogeniDevice device = currentDevice;
                    if (device == null || device.isClosed()) {
                        // The manager may return null, leaving no device; the field is overwritten
                        // either way.
                        currentDevice = device = InogeniManager.getInstance().getDevice();
                        Thread.sleep(2000);
                    }
                    if (device != null) {
                        // Locks the device read above, the same lock the update and dump workers
                        // hold, so a poll waits while either of them runs.
                        synchronized(device) {
                            // The field is checked again inside the lock because the update worker
                            // sets it to null after the reset while holding this same lock.
                            if (currentDevice != null) {
                                currentDevice.updateInformation();
                            }
                        }
                    }
                    // The display is refreshed after every successful poll, with or without a
                    // device, so a missing device shows "No device detected".
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateDeviceInformation();
                        }
                    });
                } catch (InogeniDeviceDisconnectedException e) {
                    // A disconnect or I/O error skips this run's refresh; the next run tries
                    // again.
                    showDeviceError("Inogeni Device disconnected");
                } catch (IOException e) {
                    showDeviceError("IO Error: " + e);
                } catch (InterruptedException e) {
                    // exiting
                }
            }
        }, 0, 500);
    }

    /**
     * Shows a polling error on the event thread. Polling waits until the dialog is closed.
     */
    private void showDeviceError(final String message) {
        try {
            // Because invokeAndWait blocks the timer thread, each failed poll shows at most one
            // dialog before the next poll starts.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(InogeniUpdater.this, message, "Device Error", JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (Exception e) {
            // exiting
        }
    }

    /**
     * The update flags are worked out afresh here on each refresh, from the loaded package and
     * the device. They are all false when no device is present or the package doesn't match.
     */
    private void updateDeviceInformation() {
        // Runs on the event thread; the lock pairs with the copy taken in update().
        synchronized(this) {
            // Cleared first so a flag from an earlier package or device never survives a refresh
            // that doesn't set it again.
            updateUsb3Controller = false;
            updateVideoProcessor = false;
            updateEdid = false;
            if (currentDevice == null) {
                deviceTypeValue.setText("No device detected");
                usb3ControllerVersionValue.setText("No device detected");
                videoProcessorVersionValue.setText("No device detected");
                edidVersionValue.setText("No device detected");
                videoInputResolutionValue.setText("No device detected");
                videoInputFramerateValue.setText("No device detected");
                update.setEnabled(false);

            } else {
                // The package matches when its device type contains the connected device's type;
                // without a match no package versions are shown and every flag stays false.
                boolean packageMatch = updatePackageParser != null && updatePackageParser.getDeviceType().contains(currentDevice.getDeviceType());
                // Update also stays disabled while the last update worker is still running, even
                // when the package matches.
                update.setEnabled(packageMatch && (updateWorker == null || updateWorker.isDone()));

                deviceTypeValue.setText(currentDevice.getDeviceType());

                // FX3 version
                StringBuilder builder = new StringBuilder((currentDevice.getFx3Version()>>8) + "." + (currentDevice.getFx3Version() & 0xFF));
                // The high byte is the major and the low byte the minor number: a version of 515
                // (0x0203) shows as "2.3", and a package holding 516 adds " -> 2.4".
                if (packageMatch) {
                    builder.append(" -> " + (updatePackageParser.getUsbControllerVersion()>>8) + "." + (updatePackageParser.getUsbControllerVersion() & 0xFF));
                    // The flag is set whenever the versions differ, older or newer, or when the
                    // package forces the update; equal versions without force leave it false.
                    if (updatePackageParser.getUsbControllerForceUpdate() || updatePackageParser.getUsbControllerVersion() != currentDevice.getFx3Version()) {
                        updateUsb3Controller = true;
                    }
                }
                usb3ControllerVersionValue.setText(builder.toString());

                // FPGA version
                builder = new StringBuilder((currentDevice.getFpgaVersion()>>8) + "." + (currentDevice.getFpgaVersion() & 0xFF));
                if (packageMatch) {
                    builder.append(" -> " + (updatePackageParser.getVideoProcessorVersion()>>8) + "." + (updatePackageParser.getVideoProcessorVersion() & 0xFF));
                    // Same rule as the USB3 controller: any version difference or a forced update
                    // sets the flag.
                    if (updatePackageParser.getVideoProcessorForceUpdate() || updatePackageParser.getVideoProcessorVersion() != currentDevice.getFpgaVersion()) {
                        updateVideoProcessor = true;
                    }
                }
                videoProcessorVersionValue.setText(builder.toString());

                // EDID
                builder = new StringBuilder(Integer.toString(currentDevice.getEdidVersion()));
                // EDID versions are shown as plain integers; for the type without EDID neither the
                // flag nor the EDID label is changed here.
                if (!currentDevice.getDeviceType().equals("SDI2USB3")) {
                    if (packageMatch) {
                        builder.append(" -> " + updatePackageParser.getEdidVersion());
                        if (updatePackageParser.getEdidForceUpdate() || updatePackageParser.getEdidVersion() != currentDevice.getEdidVersion()) {
                            updateEdid = true;
                        }
                    }
                    edidVersionValue.setText(builder.toString());
                }

                // Video info
                if (!currentDevice.getVideoPresent()) {
                    videoInputResolutionValue.setText("No input detected");
                    videoInputFramerateValue.setText("No input detected");
                } else {
                    // The resolution reads as width x height with " (i)" added for interlaced
                    // input, e.g. "1920x1080 (i)", and the frame rate gets two decimals, e.g.
                    // "59.94".
                    builder = new StringBuilder(currentDevice.getVideoWidth() + "x" + currentDevice.getVideoHeight());
                    if (currentDevice.getVideoInterlaced()) {
                        builder.append(" (i)");
                    }
                    videoInputResolutionValue.setText(builder.toString());
                    videoInputFramerateValue.setText(String.format("%.2f", currentDevice.getVideoFps()));
                }
            }

        }
    }

    public void initComponents() {
        // Closing the window ends the whole JVM, which also stops the daemon timer and any JavaFX
        // runtime.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        setTitle(String.format("INOGENI Updater (Version %s)", appVersion));
        // The icon and logo are loaded from a resources folder beside this class on the classpath.
        setIconImage(new ImageIcon(getClass().getResource("resources/inogeni-icon.png")).getImage());

        // Device information panel
        JLabel deviceType = new JLabel("Device Type:");
        deviceTypeValue = new JLabel("No device detected");
        JLabel usb3ControllerVersion = new JLabel("USB3 Controller Version:");
        usb3ControllerVersionValue = new JLabel("No device detected");
        JLabel videoProcessorVersion = new JLabel("Video Processor Version:");
        videoProcessorVersionValue = new JLabel("No device detected");
        JLabel edidVersion = new JLabel("EDID Version:");
        edidVersionValue = new JLabel("No device detected");
        JLabel videoInputResolution = new JLabel("Video Input Resolution:");
        videoInputResolutionValue = new JLabel("No device detected");
        JLabel videoInputFramerate = new JLabel("Video Input Framerate:");
        videoInputFramerateValue = new JLabel("No device detected");
        JPanel deviceInformation = new JPanel();
        deviceInformation.setBorder(BorderFactory.createTitledBorder("Device Information"));
        // Two columns, labels on the left and their values on the right; vertically each label
        // shares a baseline with its value.
        GroupLayout deviceInformationLayout = new GroupLayout(deviceInformation);
        deviceInformation.setLayout(deviceInformationLayout);
        deviceInformationLayout.setHorizontalGroup(
                deviceInformationLayout.createParallelGroup()
                        .addGroup(deviceInformationLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(deviceType)
                                        .addComponent(usb3ControllerVersion)
                                        .addComponent(videoProcessorVersion)
                                        .addComponent(edidVersion)
                                        .addComponent(videoInputResolution)
                                        .addComponent(videoInputFramerate))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(deviceTypeValue)
                                        .addComponent(usb3ControllerVersionValue)
                                        .addComponent(videoProcessorVersionValue)
                                        .addComponent(edidVersionValue)
                                        .addComponent(videoInputResolutionValue)
                                        .addComponent(videoInputFramerateValue))
                                .addContainerGap())
        );
        deviceInformationLayout.setVerticalGroup(
                deviceInformationLayout.createParallelGroup()
                        .addGroup(deviceInformationLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(deviceType)
                                        .addComponent(deviceTypeValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(usb3ControllerVersion)
                                        .addComponent(usb3ControllerVersionValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(videoProcessorVersion)
                                        .addComponent(videoProcessorVersionValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(edidVersion)
                                        .addComponent(edidVersionValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(videoInputResolution)
                                        .addComponent(videoInputResolutionValue))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(deviceInformationLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(videoInputFramerate)
                                        .addComponent(videoInputFramerateValue))
                                .addContainerGap())
        );

        // Main panel
        JLabel inogeniLogo = new JLabel("");
        inogeniLogo.setIcon(new ImageIcon(getClass().getResource("resources/inogeni-logo.png")));
        statusMessage = new JLabel("No file selected");
        progressBar = new JProgressBar();
        JButton selectFile = new JButton("Select package file");
        update = new JButton("Update");
        showReleaseNotes = new JButton("Show release notes");
        JButton dumpFlash = new JButton("Dump flash");
        selectFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                selectUpdatePackage();
            }
        });
        // An IOException here comes from opening the package streams before the worker starts;
        // errors during programming are shown by the worker itself.
        update.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                try {
                    update();
                } catch (IOException e) {
                    JOptionPane.showMessageDialog(InogeniUpdater.this, "Unknown error: " + e, "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        showReleaseNotes.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                showReleaseNotes();
            }
        });
        dumpFlash.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                readFlash();
            }
        });
        // Both stay disabled until a package parses; Update also needs a matching device and is
        // only turned on by updateDeviceInformation.
        update.setEnabled(false);
        showReleaseNotes.setEnabled(false);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // One centered column, with stretchable gaps on both sides keeping it in the middle of the
        // frame.
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                                        .addComponent(deviceInformation)
                                        .addComponent(inogeniLogo)
                                        .addComponent(statusMessage)
                                        .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(selectFile)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(update)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(showReleaseNotes)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                                .addComponent(dumpFlash)
                                        )

                                ).addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Update, Show release notes and Dump flash are kept the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, update, showReleaseNotes, dumpFlash);
        // Top to bottom: logo, status text, progress bar, file button, the row of three buttons,
        // then the device information panel.
        layout.setVerticalGroup(
                layout.createParallelGroup()
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(inogeniLogo)
                                .addGap(18, 18, 18)
                                .addComponent(statusMessage)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(progressBar)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(selectFile)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(update)
                                        .addComponent(showReleaseNotes)
                                        .addComponent(dumpFlash))
                                .addGap(18, 18, 18)
                                .addComponent(deviceInformation)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Creating a JFXPanel starts the JavaFX runtime, which the Platform.runLater call in
        // selectUpdatePackage depends on. It is loaded by reflection so this class still runs
        // without JavaFX. On any failure the Swing chooser is used instead.
        if (useFX) {
            try {
                Class c = Class.forName("javafx.embed.swing.JFXPanel");
                Object jfxPanel = c.newInstance();
                getContentPane().add((Component)jfxPanel);
            } catch (Exception e) {
                useFX = false;
            }
        }

        // Sizes the frame to the preferred size of the layout.
        pack();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the "progress" property is handled; the state changes a SwingWorker also fires are
        // ignored.
        if ("progress" == evt.getPropertyName() ) {
            int progress = (Integer) evt.getNewValue();
            progressBar.setValue(progress);
            // The percentage text is painted while a part is in progress, e.g. 42 shows "42%", and
            // hidden once it reaches 100.
            if (progress == 100) {
                progressBar.setStringPainted(false);
            } else {
                progressBar.setStringPainted(true);
            }
        }
    }
}
