/*
 * Starts the updater from the command line. It reads flag/value pairs, fills defaults for anything
 * missing, then builds and starts an UpdaterFrame on the Swing event thread.
 */
package com.fennovio.updater;

import java.io.File;

import javax.swing.SwingUtilities;

public class UpdaterMain {
    public static void main(String[] args) {
        File appDir = null;
        File zipFile = null;
        String exeName = "ConfigLabPro.exe";
        long pid = -1;
        String lang = "en";

        // Each known flag consumes the next argument through ++i, as in "--pid 1234 --lang es". A
        // flag at the end with no value is ignored, and unknown arguments are skipped.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--app-dir" -> {
                    if (i + 1 < args.length) {
                        appDir = new File(args[++i]);
                    }
                }
                case "--zip" -> {
                    if (i + 1 < args.length) {
                        zipFile = new File(args[++i]);
                    }
                }
                case "--exe" -> {
                    if (i + 1 < args.length) {
                        exeName = args[++i];
                    }
                }
                case "--pid" -> {
                    if (i + 1 < args.length) {
                        try {
                            // A non-numeric PID leaves -1, which makes the frame skip waiting.
                            pid = Long.parseLong(args[++i]);
                        } catch (Exception ignored) {}
                    }
                }
                case "--lang" -> {
                    if (i + 1 < args.length) {
                        lang = args[++i];
                    }
                }
            }
        }

        // default to local path in case none passed
        if (appDir == null) {
            // Resolves to the current working directory.
            appDir = new File("").getAbsoluteFile();
        }
        if (zipFile == null) {
            zipFile = new File(appDir, "ConfigLabProUpdate.zip");
        }

        // These copies exist because the lambda below needs effectively final variables.
        final File finalAppDir = appDir;
        final File finalZip = zipFile;
        final String finalExe = exeName;
        final long finalPid = pid;
        final String finalLang = lang;

        SwingUtilities.invokeLater(() -> {
            new UpdaterFrame(finalAppDir, finalZip, finalExe, finalPid, finalLang).startUpdate();
        });
    }
}
