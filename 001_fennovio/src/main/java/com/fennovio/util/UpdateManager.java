/*
 * Checks a remote version string, compares it with a local one, and, once the user agrees,
 * downloads an update archive and hands over to a separate updater process. fetchRemoteVersion and
 * isNewerVersion are independent helpers that a caller combines before calling promptAndDownload.
 * The download runs in a SwingWorker behind a modal progress dialog: the background step writes
 * the archive into the updates folder, and the completion step on the event thread finds
 * updater.jar, copies it next to the archive, starts it with the app directory, archive path,
 * process id and language, then exits the JVM.
 */
package com.fennovio.util;

import com.fennovio.AppConfig;
import com.fennovio.log.Debugger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

public class UpdateManager {

    /**
     * Remote sunucudan versiyon bilgisini okur.
     */
    public static String fetchRemoteVersion() {
        // The result comes only from the first line of the response body, trimmed; a non-200
        // status, an empty body or any exception (logged) all give null, so callers must handle
        // null before comparing versions.
        try {
            java.net.URL url = URI.create(AppConfig.VERSION_CHECK_URL).toURL();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            // Both the connect and read waits are capped at 8 seconds, so a slow server ends the
            // check with null instead of hanging the caller.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 ConfigLabPro-Updater");

            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line = br.readLine();
                    return line != null ? line.trim() : null;
                }
            }
        } catch (Exception ex) {
            Debugger.error("UpdateManager.fetchRemoteVersion", Translator.get("Failed to check for updates: {0}", ex.getMessage()));
        }
        return null;
    }

    /**
     * İlk versiyonun (candidate) ikinciden (current) daha yüksek olup olmadığını kıyaslar.
     * Örn: "1.0.6", "1.0.5" -> true
     */
    public static boolean isNewerVersion(String candidate, String current) {
        // Missing input on either side counts as "not newer", so a failed fetch never triggers an
        // update prompt.
        if (candidate == null || current == null) return false;
        // A leading "v" or "V" is stripped from both sides, so "v1.2" and "1.2" compare as equal
        // and return false at the next check.
        String cand = candidate.trim().replaceAll("^[vV]", "");
        String cur = current.trim().replaceAll("^[vV]", "");
        if (cand.equalsIgnoreCase(cur)) return false;

        String[] candParts = cand.split("\\.");
        String[] curParts = cur.split("\\.");
        // The shorter version is padded with zeros: "1.0" against "1.0.0" compares 1=1, 0=0, 0=0
        // and ends false. For "v1.2" against "1.1.9", index 0 ties at 1 and index 1 gives 2>1, so
        // the result is true.
        int length = Math.max(candParts.length, curParts.length);
        for (int i = 0; i < length; i++) {
            int candValue = i < candParts.length ? parseVersionPart(candParts[i]) : 0;
            int curValue = i < curParts.length ? parseVersionPart(curParts[i]) : 0;
            if (candValue > curValue) return true;
            if (candValue < curValue) return false;
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        try {
            // "1-beta" gibi yazıları sadece sayı kısmına çevirip parse eder
            String clean = part.replaceAll("\\D+", "");
            return Integer.parseInt(clean);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Güncelleme onay diyaloğunu açar. Kabul edilirse otomatik kurulum başlatır.
     */
    public static void promptAndDownload(JFrame parentFrame, String remoteVersion) {
        String[] options = {Translator.get("Update Now"), Translator.get("Later")};
        // showOptionDialog returns the index of the pressed button. "Update Now" is index 0, which
        // equals YES_OPTION, so only that button starts the download. "Later" returns 1 and
        // closing the window returns CLOSED_OPTION (-1).
        int opt = JOptionPane.showOptionDialog(
                parentFrame,
                Translator.get("A new version ({0}) of ConfigLabPro is available. Would you like to update now?", remoteVersion),
                Translator.get("Update Available"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]
        );

        if (opt == JOptionPane.YES_OPTION) {
            startDownloadAndInstall(parentFrame, remoteVersion);
        }
    }

    private static void startDownloadAndInstall(JFrame parentFrame, String remoteVersion) {
        // The dialog is modal, and with DO_NOTHING_ON_CLOSE the user cannot dismiss it; only
        // done() disposes it.
        JDialog progressDialog = new JDialog(parentFrame, Translator.get("Downloading Update..."), true);
        progressDialog.setSize(400 + 40, 120 + 40);
        progressDialog.setLocationRelativeTo(parentFrame);
        progressDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        JPanel panel = new JPanel(new BorderLayout(12, 12));
        panel.setBackground(new Color(18, 23, 42));
        panel.setBorder(new EmptyBorder(20, 24, 20, 24));
        
        JLabel topLabel = new JLabel(Translator.get("Downloading update ({0}%)...", 0));
        topLabel.setForeground(new Color(223, 230, 233));
        topLabel.setFont(new Font("Segoe UI", Font.PLAIN, 14));

        JProgressBar bar = new JProgressBar(0, 100);
        bar.setValue(0);
        bar.setStringPainted(true);
        bar.setForeground(new Color(41, 128, 185));
        bar.setBackground(new Color(30, 34, 48));

        panel.add(topLabel, BorderLayout.NORTH);
        panel.add(bar, BorderLayout.CENTER);

        progressDialog.setContentPane(panel);

        // doInBackground runs off the event thread, while process and done run on it, so every
        // Swing update happens in those two methods.
        SwingWorker<File, Integer> worker = new SwingWorker<>() {
            @Override
            protected File doInBackground() throws Exception {
                File updatesDir = StorageUtil.getUpdatesDir();
                // The file name carries the remote version, so different versions get separate
                // files; a repeat download of the same version truncates and rewrites the file.
                File zipFile = new File(updatesDir, "ConfigLabProUpdate-" + remoteVersion + ".zip");
                
                java.net.URL url = URI.create(AppConfig.DOWNLOAD_UPDATE_URL).toURL();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 ConfigLabPro-Updater");

                int code = conn.getResponseCode();
                // Any status outside 2xx aborts with an exception whose text reaches done()
                // through get().
                if (code < 200 || code >= 300) {
                    throw new Exception("HTTP " + code + " - " + conn.getResponseMessage());
                }

                // The length is -1 when the server sends none; then no percentage is published and
                // the bar stays at 0 until the dialog closes.
                long totalSize = conn.getContentLengthLong();
                long downloaded = 0;
                try (InputStream is = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(zipFile)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        downloaded += n;
                        if (totalSize > 0) {
                            // For example, 4194304 of 16777216 bytes gives 419430400/16777216 =
                            // 25. Long arithmetic keeps downloaded*100 from overflowing on large
                            // files.
                            int pct = (int)((downloaded * 100) / totalSize);
                            publish(pct);
                        }
                    }
                }
                return zipFile;
            }

            @Override
            protected void process(List<Integer> chunks) {
                if (!chunks.isEmpty()) {
                    // Several publish calls can arrive coalesced in one list, so only the latest
                    // percentage is shown.
                    int pct = chunks.get(chunks.size() - 1);
                    bar.setValue(pct);
                    topLabel.setText(Translator.get("Downloading update ({0}%)...", pct));
                }
            }

            @Override
            protected void done() {
                // Disposing first releases the blocking setVisible(true) call in
                // startDownloadAndInstall, before any error dialog appears or the process exits.
                progressDialog.dispose();
                try {
                    // get() rethrows a background failure wrapped in an ExecutionException, which
                    // is why the catch block unwraps the cause.
                    File zipFile = get();
                    Debugger.log("UpdateManager", "Update downloaded to " + zipFile.getAbsolutePath() + ". Preparing GUI updater.");

                    File appDir = StorageUtil.getAppDir();
                    File updatesDir = StorageUtil.getUpdatesDir();

                    // 1. updater.jar dosyasını bul: uygulama dizininde, çalışma dizininde
                    // ve 'build' dizininde arıyoruz.
                    File updaterSource = new File(appDir, "updater.jar");
                    // The search order is app dir, then app dir/app, then working dir, then
                    // working dir/build; the first existing file wins.
                    if (!updaterSource.exists()) {
                        updaterSource = new File(appDir, "app" + File.separator + "updater.jar");
                    }
                    if (!updaterSource.exists()) {
                        // Mevcut çalışma dizininde
                        updaterSource = new File("updater.jar");
                    }
                    if (!updaterSource.exists()) {
                        updaterSource = new File("build" + File.separator + "updater.jar");
                    }
                    if (!updaterSource.exists()) {
                        throw new Exception("Updater component (updater.jar) not found.");
                    }

                    // updater.jar'ı Updates dizinine kopyala
                    File updaterTarget = new File(updatesDir, "updater.jar");
                    // REPLACE_EXISTING overwrites a copy left by an earlier run, and the updater
                    // is launched from this copy in the updates folder.
                    Files.copy(updaterSource.toPath(), updaterTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    // 2. javaw yolunu bul
                    File javaExe = new File(appDir, "runtime" + File.separator + "bin" + File.separator + "javaw.exe");
                    // The search tries the bundled runtime first, then the running JVM's
                    // java.home; if neither exists, the bare name "javaw" is left for the
                    // operating system to resolve.
                    if (!javaExe.exists()) {
                        javaExe = new File(System.getProperty("java.home"), "bin" + File.separator + "javaw.exe");
                    }
                    String javaw = javaExe.exists() ? javaExe.getAbsolutePath() : "javaw";

                    // The updater receives this process's id and the current UI language as
                    // arguments, with "en" when no language is set.
                    long pid = ProcessHandle.current().pid();
                    String currentLang = Translator.getCurrentLang();
                    if (currentLang == null) currentLang = "en";

                    // 3. Updater sürecini başlat!
                    ProcessBuilder pb = new ProcessBuilder(
                            javaw,
                            "-jar", updaterTarget.getAbsolutePath(),
                            "--app-dir", appDir.getAbsolutePath(),
                            "--zip", zipFile.getAbsolutePath(),
                            "--exe", "ConfigLabPro.exe",
                            "--pid", String.valueOf(pid),
                            "--lang", currentLang
                    );
                    // The updater's working directory is the updates folder.
                    pb.directory(updatesDir);
                    // The exit after this line runs only if start() succeeds; if launching throws,
                    // the catch reports the error and the app keeps running.
                    pb.start();

                    // 4. Ana uygulamayı kapat!
                    System.exit(0);

                } catch (Exception ex) {
                    // The root is the wrapped cause when there is one, so the user sees the real
                    // network or file error rather than the ExecutionException text.
                    Throwable root = ex.getCause() != null ? ex.getCause() : ex;
                    Debugger.error("UpdateManager", Translator.get("Failed to download update: {0}", root.getMessage()));
                    Debugger.exception("UpdateManager", root);
                    JOptionPane.showMessageDialog(parentFrame, Translator.get("Failed to download update: {0}", root.getMessage()), Translator.get("Update Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        // execute must come before setVisible(true), because the modal dialog blocks this thread
        // until done() disposes it; in the reverse order the download would never start.
        worker.execute();
        progressDialog.setVisible(true);
    }
}
