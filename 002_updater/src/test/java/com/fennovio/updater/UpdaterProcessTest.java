/*
 * Runs UpdaterMain in its own JVM with an app folder and a zip. The zip's files must overwrite and
 * add to the folder while data/fennovio.db keeps the user's copy though the zip holds one. The
 * process must exit 0, and the zip must be deleted afterwards.
 */
package com.fennovio.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterProcessTest {

    @Test
    void unpacksTheZipOverTheAppFolderButData(@TempDir Path tmp) throws Exception {
        Path appDir = Files.createDirectories(tmp.resolve("app"));
        Files.createDirectories(appDir.resolve("data"));
        Files.writeString(appDir.resolve("data/fennovio.db"), "user settings");
        Files.writeString(appDir.resolve("notes.txt"), "old");
        File zip = tmp.resolve("update.zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Three cases: a changed file, a new file in a folder that does not exist yet, and a
            // data file that must be skipped.
            for (String[] e : new String[][] { { "notes.txt", "new" }, { "lib/extra.txt", "extra" },
                    { "data/fennovio.db", "replaced" } }) {
                out.putNextEntry(new ZipEntry(e[0]));
                out.write(e[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }

        // The location UpdaterMain was loaded from, a classes folder or a jar, becomes the child's
        // only class path.
        String classes = new File(UpdaterMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The java binary under java.home runs the child on the same runtime as the test;
        // inheritIO puts its output in the test log.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classes,
                UpdaterMain.class.getName(), "--app-dir", appDir.toString(), "--zip", zip.getPath(), "--lang", "es")
                .inheritIO().start();
        // waitFor with a timeout returns false while the child still runs, so a hung updater fails
        // here instead of blocking.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "updater did not finish");

        assertEquals(0, p.exitValue());
        assertEquals("new", Files.readString(appDir.resolve("notes.txt")));
        assertEquals("extra", Files.readString(appDir.resolve("lib/extra.txt")));
        assertEquals("user settings", Files.readString(appDir.resolve("data/fennovio.db")));
        assertFalse(zip.exists());
    }
}
