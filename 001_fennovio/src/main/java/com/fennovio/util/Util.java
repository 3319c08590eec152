/*
 * General helpers: human-readable byte sizes, ASCII-only file names, tar extraction confined to a
 * target folder, opening a URL in a browser with a Windows fallback, and turning network
 * exceptions into user-facing messages. Each method is static and stands alone; none shares state
 * with another.
 */
package com.fennovio.util;

import com.fennovio.log.Debugger;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import javax.net.ssl.SSLException;
import javax.swing.JOptionPane;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Util {

    /**
     * The value is divided by 1024 until it drops below 1024 or reaches GB. So 1536 gives "1.50
     * KB", 1048576 gives "1 MB", a negative count gives "0 B", and 5 TiB stays in GB as "5120 GB".
     * Locale.US keeps the dot as decimal separator.
     */
    public static String size(long bytes) {
        if (bytes < 0) return "0 B";
        if (bytes < 1024) return bytes + " B";

        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB"};
        int idx = 0;

        while (value >= 1024 && idx < units.length - 1) {
            value /= 1024;
            idx++;
        }

        // 2 basamağa yuvarla
        double rounded = Math.round(value * 100.0) / 100.0;
        // Eğer tam sayıya yakınsa .00 görünmesin
        if (rounded == (long) rounded) {
            return String.format(Locale.US, "%d %s", (long) rounded, units[idx]);
        } else {
            return String.format(Locale.US, "%.2f %s", rounded, units[idx]);
        }
    }

    public static String safeFilename(String input) {
        if (input == null || input.isBlank()) return "unknown";
        // Lowercasing uses the default locale, then listed accented letters map to ASCII: "Çalışma
        // Dosyası" becomes "calisma_dosyasi".
        return input
                .toLowerCase()
                .replace(" ", "_")
                .replace("ç","c")
                .replace("ö","o")
                .replace("ı","i")
                .replace("ğ","g")
                .replace("ş","s")
                .replace("ü","u")
                .replace("á", "a")
                .replace("é", "e")
                .replace("í", "i")
                .replace("ó", "o")
                .replace("ú", "u")
                .replace("ñ", "n")

                .replaceAll("[^a-z0-9_\\-]","_");
    }

    /**
     * Entries are written under out in archive order, and existing files are overwritten. One
     * entry resolving outside out aborts the whole extraction with an exception, while files
     * already written stay on disk.
     */
    public static void extractTar(File tar, File out) throws Exception {
        try (InputStream fi = new FileInputStream(tar);
             TarArchiveInputStream tis = new TarArchiveInputStream(fi)) {

            java.nio.file.Path base = out.getCanonicalFile().toPath();
            TarArchiveEntry entry;
            while ((entry = tis.getNextTarEntry()) != null) {
                // Entries whose data the stream cannot read are skipped instead of failing the
                // archive.
                if (!tis.canReadEntryData(entry)) continue;

                // The entry name is resolved relative to out; canonicalising resolves ".." and
                // links, so a name such as "../x" lands outside base.
                File f = new File(out, entry.getName());
                // Hedef dizinin dışına yazan girdileri reddet
                if (!f.getCanonicalFile().toPath().startsWith(base)) throw new Exception("Entry is outside of the target directory: " + entry.getName());

                if (entry.isDirectory()) {
                    // An already existing directory is accepted; only a failed creation throws.
                    if (!f.exists() && !f.mkdirs()) throw new Exception("Failed to create directory " + f);
                    continue;
                }

                File parent = f.getParentFile();
                // Parent folders are created here because an archive may list a file without a
                // separate entry for its directory.
                if (!parent.exists() && !parent.mkdirs()) throw new Exception("Failed to create directory " + parent);

                // tis.read returns -1 at the end of the current entry, not the whole archive, so
                // each file gets only its own bytes.
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = tis.read(buffer)) != -1) fos.write(buffer, 0, n);
                }
            }
        }
    }

    /**
     * Does nothing for a null or blank URL. It tries Desktop.browse first; on failure or lack of
     * support it falls back to rundll32, and only if that also fails does it show an error dialog.
     */
    public static void openInBrowser(String url) {
        if (url == null || url.isBlank()) return;
        try {
            // When browsing is unsupported, control falls through to the fallback without logging.
            // A malformed URL makes URI.create throw, which the Throwable catch turns into a
            // fallback attempt with the raw string.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
                Debugger.log("Util.openInBrowser", Translator.get("Opening browser: {0}", url));
                return;
            }
        } catch (Throwable t) {
            // Log and use fallback
            Debugger.error("Util.openInBrowser", Translator.get("Desktop.browse failed, trying fallback: {0}", t.getMessage()));
        }

        // Fallback via Windows rundll32
        try {
            // exec throws when the command cannot be started, for example where rundll32 does not
            // exist, which leads to the error dialog below.
            Runtime.getRuntime().exec(new String[]{
                    "rundll32", "url.dll,FileProtocolHandler", url
            });
            Debugger.log("Util.openInBrowser", Translator.get("Opening browser via fallback: {0}", url));
        } catch (Exception ex) {
            Debugger.error("Util.openInBrowser", Translator.get("Failed to open browser: {0}", ex.getMessage()));
            Debugger.exception("Util.openInBrowser", ex);
            // A null parent centres the dialog on the screen.
            JOptionPane.showMessageDialog(
                    null,
                    Translator.get("Failed to open web browser:\n{0}", ex.getMessage()),
                    Translator.get("Error"),
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * The result always starts with the URL ("-" when missing), then gives a reason picked from
     * the first matching link in the cause chain.
     */
    public static String formatConnectionError(String targetUrl, Throwable throwable) {
        String safeUrl = (targetUrl == null || targetUrl.isBlank()) ? "-" : targetUrl;
        boolean sslTrustIssue = false;
        boolean unknownHost = false;
        boolean timeoutIssue = false;
        boolean connectionRefused = false;

        // Within each link the checks run in order: SSL, unknown host, timeout, refused. The first
        // hit stops the walk, so an outer match hides any inner cause.
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            String className = t.getClass().getName();
            String msg = t.getMessage() != null ? t.getMessage().toLowerCase() : "";

            if (t instanceof SSLException
                    || className.contains("SSL")
                    || className.contains("Cert")
                    || className.contains("PKIX")
                    || msg.contains("pkix")
                    || msg.contains("certificate")
                    || msg.contains("ssl")
                    || msg.contains("handshake")) {
                sslTrustIssue = true;
                break;
            }
            if (t instanceof UnknownHostException || msg.contains("unknownhost")) {
                unknownHost = true;
                break;
            }
            // A ConnectException whose message is "Connection timed out" matches here and is
            // reported as a timeout, because the refused check comes later.
            if (t instanceof SocketTimeoutException || msg.contains("timed out")) {
                timeoutIssue = true;
                break;
            }
            if (t instanceof ConnectException || msg.contains("connection refused")) {
                connectionRefused = true;
                break;
            }
        }

        if (sslTrustIssue) {
            return Translator.get("Cannot reach URL: {0}\nBecause the server does not have a valid or trusted SSL certificate.", safeUrl);
        }

        if (unknownHost) {
            return Translator.get("Cannot reach URL: {0}\nUnable to resolve server address. Please check your network connection and domain.", safeUrl);
        }

        if (timeoutIssue) {
            return Translator.get("Cannot reach URL: {0}\nConnection timed out.", safeUrl);
        }

        if (connectionRefused) {
            return Translator.get("Cannot reach URL: {0}\nConnection was refused by the server.", safeUrl);
        }

        // The generic reason uses only the top-level throwable's message, or its toString when the
        // message is null, and never a cause's message.
        String reason = throwable != null && throwable.getMessage() != null
                ? throwable.getMessage()
                : (throwable != null ? throwable.toString() : "Unknown error");
        return Translator.get("Cannot reach URL: {0}\nReason: {1}", safeUrl, reason);
    }
}
