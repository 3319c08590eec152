/*
 * Applies a downloaded zip update over an application folder inside a small Swing progress window.
 * The constructor builds the window, then startUpdate shows it and runs runUpdateProcess on a
 * background daemon thread. That thread waits for the old process to end, extracts the zip entries
 * outside the data and logs folders, launches the executable if it exists, deletes the zip and
 * exits the JVM. Progress reaches the window only through updateStatus, which hands each change to
 * the event dispatch thread, and any failure ends in a Retry/Exit dialog.
 */
package com.fennovio.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class UpdaterFrame extends JFrame {
    private final File appDir;
    private final File zipFile;
    private final String exeName;
    private final long targetPid;
    private final String lang;

    private JLabel titleLabel;
    private JLabel statusLabel;
    private JProgressBar progressBar;

    public UpdaterFrame(File appDir, File zipFile, String exeName, long targetPid, String lang) {
        this.appDir = appDir;
        this.zipFile = zipFile;
        // A null or blank name falls back to the fixed default, so the relaunch step always has a
        // file name to look for.
        this.exeName = (exeName != null && !exeName.isBlank()) ? exeName : "ConfigLabPro.exe";
        this.targetPid = targetPid;
        // Lowercasing lets "ES" or "es-MX" select Spanish, because tr only checks
        // startsWith("es"); a null language gives English.
        this.lang = lang != null ? lang.toLowerCase() : "en";

        initUI();
    }

    /**
     * The English text doubles as the lookup key, and unknown keys come back unchanged.
     * Placeholders are filled after translation, so they work in both languages; e.g.
     * tr("Extracting files: {0}", "lib/a.jar") gives "Extracting files: lib/a.jar".
     */
    private String tr(String key, Object... args) {
        boolean esMode = lang.startsWith("es");
        String v = key;
        switch (key) {
            case "ConfigLabPro Updating..." -> v = esMode ? "Actualizando ConfigLabPro..." : "ConfigLabPro Updating...";
            case "Waiting for application to close..." -> v = esMode ? "Esperando a que se cierre la aplicación..." : "Waiting for application to close...";
            case "Extracting files: {0}" -> v = esMode ? "Extrayendo archivos: {0}" : "Extracting files: {0}";
            case "Restarting application..." -> v = esMode ? "Reiniciando aplicación..." : "Restarting application...";
            case "Update Complete" -> v = esMode ? "Actualización completa" : "Update Complete";
            case "Failed to apply update: {0}" -> v = esMode ? "Error al aplicar la actualización: {0}" : "Failed to apply update: {0}";
            case "Retry" -> v = esMode ? "Reintentar" : "Retry";
            case "Exit" -> v = esMode ? "Salir" : "Exit";
            case "Error" -> v = esMode ? "Error" : "Error";
            default -> {}
        }
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                v = v.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return v;
    }

    private void initUI() {
        try {
            // If the system look and feel cannot be set, Swing's default stays in use.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}

        setTitle(tr("ConfigLabPro Updating..."));
        // The close button does nothing, so the window can only go away through System.exit in
        // runUpdateProcess or the error dialog.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setSize(460, 160);
        setLocationRelativeTo(null);
        setResizable(false);

        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 20, 15, 20));
        mainPanel.setBackground(Color.WHITE);

        titleLabel = new JLabel(tr("ConfigLabPro Updating..."));
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 15));
        titleLabel.setForeground(new Color(33, 37, 41));
        mainPanel.add(titleLabel, BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new BorderLayout(5, 5));
        centerPanel.setOpaque(false);

        statusLabel = new JLabel(tr("Waiting for application to close..."));
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        statusLabel.setForeground(new Color(108, 117, 125));
        centerPanel.add(statusLabel, BorderLayout.NORTH);

        progressBar = new JProgressBar(0, 100);
        progressBar.setPreferredSize(new Dimension(420, 22));
        progressBar.setStringPainted(true);
        progressBar.setForeground(new Color(0, 123, 255));
        centerPanel.add(progressBar, BorderLayout.CENTER);

        mainPanel.add(centerPanel, BorderLayout.CENTER);
        setContentPane(mainPanel);
    }

    public void startUpdate() {
        setVisible(true);
        // Sleeps and file I/O run off the event thread so the window keeps repainting. The Retry
        // choice calls this method again, which starts a fresh thread.
        Thread updateThread = new Thread(this::runUpdateProcess);
        updateThread.setDaemon(true);
        updateThread.start();
    }

    private void runUpdateProcess() {
        try {
            updateStatus(tr("Waiting for application to close..."), 5);
            
            // A PID of zero or less, such as UpdaterMain's default of -1, skips the wait entirely.
            if (targetPid > 0) {
                try {
                    Optional<ProcessHandle> ph = ProcessHandle.of(targetPid);
                    if (ph.isPresent()) {
                        ProcessHandle proc = ph.get();
                        // The process is polled every 250 ms at most 40 times, so the wait is
                        // capped near 10 s. After that, extraction goes ahead even if the process
                        // is still alive.
                        for (int waitCount = 0; proc.isAlive() && waitCount < 40; waitCount++) {
                            Thread.sleep(250);
                        }
                    }
                } catch (Exception e) {
                    // fall back
                }
            }

            Thread.sleep(1000); // give it some buffer for files to unlock

            if (!zipFile.exists()) {
                throw new Exception("Update file not found: " + zipFile.getAbsolutePath());
            }

            // Unzip structural updates to app!
            try (ZipFile zf = new ZipFile(zipFile)) {
                int totalEntries = zf.size();
                int processedCount = 0;
                Enumeration<? extends ZipEntry> entries = zf.entries();

                // One 16 KiB buffer is reused for every entry.
                byte[] buf = new byte[16384];

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    processedCount++;
                    // Progress maps entries onto 10..90. For example, with 40 entries the 20th
                    // gives 10 + 20*80/40 = 50. Skipped entries still advance the count, and
                    // Math.max avoids division by zero on an empty zip.
                    int progress = 10 + (int) (processedCount * 80.0 / Math.max(totalEntries, 1));
                    String name = entry.getName();

                    // Both separator styles are checked. Matching entries are neither written nor
                    // shown in the status line.
                    if (name.startsWith("data/") || name.startsWith("data\\") || name.startsWith("logs/") || name.startsWith("logs\\")) {
                        continue; // Protect user state/data files
                    }

                    File outFile = new File(appDir, name);

                    // prevent path traversal issues
                    if (!outFile.getCanonicalPath().startsWith(appDir.getCanonicalPath() + File.separator) && !outFile.getCanonicalPath().equals(appDir.getCanonicalPath())) {
                        // An entry whose canonical path is neither appDir nor inside it aborts the
                        // whole run through the outer catch. Entries extracted before it stay in
                        // place.
                        throw new SecurityException("Zip entry is outside destination directory: " + name);
                    }

                    updateStatus(tr("Extracting files: {0}", name), progress);

                    if (entry.isDirectory()) {
                        if (!outFile.exists()) {
                            outFile.mkdirs();
                        }
                        continue;
                    }

                    // ensure parent dir exists
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }

                    // write with retry if locked
                    boolean success = false;
                    Exception lastLockEx = null;
                    // Up to five attempts are made, with a 300 ms pause after each failure. Each
                    // attempt reopens the entry stream, and the FileOutputStream truncates the
                    // file, so a partial write starts over from the beginning.
                    for (int retry = 0; retry < 5 && !success; retry++) {
                        try (InputStream is = zf.getInputStream(entry);
                             FileOutputStream fos = new FileOutputStream(outFile)) {
                            int len;
                            while ((len = is.read(buf)) != -1) {
                                fos.write(buf, 0, len);
                            }
                            success = true;
                        } catch (Exception e) {
                            lastLockEx = e;
                            Thread.sleep(300); // wait for lock release
                        }
                    }
                    // Once every attempt has failed, the last exception goes to the outer handler,
                    // which shows the Retry/Exit dialog.
                    if (!success && lastLockEx != null) {
                        throw lastLockEx;
                    }
                }
            }

            // update complete! restart the launcher
            updateStatus(tr("Restarting application..."), 95);
            Thread.sleep(500);

            File exeFile = new File(appDir, exeName);
            // A missing executable is not an error; the update still counts as complete.
            if (exeFile.exists()) {
                new ProcessBuilder(exeFile.getAbsolutePath()).directory(appDir).start();
            }

            // Delete update zip after success to clean state
            try {
                // The zip is removed only after extraction succeeded. The delete result is
                // ignored, so a leftover zip does not fail the update.
                zipFile.delete();
            } catch (Exception ignored) {}

            updateStatus(tr("Update Complete"), 100);
            Thread.sleep(400);
            // Explicit exit is required because the window cannot be closed by the user.
            System.exit(0);

        } catch (Exception ex) {
            // The dialog is posted to the event thread because this code runs on the worker
            // thread.
            SwingUtilities.invokeLater(() -> {
                int choice = JOptionPane.showOptionDialog(
                    this,
                    tr("Failed to apply update: {0}", ex.getMessage()),
                    tr("Error"),
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    new Object[]{tr("Retry"), tr("Exit")},
                    tr("Retry")
                );
                // Retry is the first option and so maps to YES_OPTION. Choosing Exit or closing
                // the dialog (CLOSED_OPTION) exits with status 1.
                if (choice == JOptionPane.YES_OPTION) {
                    // The full process runs again, including the PID wait and extraction from the
                    // first entry.
                    startUpdate(); // Try again
                } else {
                    System.exit(1);
                }
            });
        }
    }

    private void updateStatus(String status, int progressValue) {
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText(status);
            // Values above 100 are clamped before reaching the bar.
            progressBar.setValue(Math.min(progressValue, 100));
        });
    }
}
