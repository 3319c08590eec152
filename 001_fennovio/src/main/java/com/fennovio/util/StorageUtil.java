/*
 * Decides where the application keeps its files. getAppDir finds the install folder from the
 * running code's location, and isPortable decides once per run whether that folder is writable and
 * not under a program-files path. getBaseStorageDir then picks either the install folder or a
 * per-user folder, and the data and logs folders are created under it on demand. The updates
 * folder is always per-user, and getDatabaseFile copies a database from the other mode's old
 * location when none exists yet.
 */
package com.fennovio.util;

import com.fennovio.log.Debugger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageUtil {

    /**
     * Cached result of isPortable; it is null until the first call, after which the write test is
     * not repeated.
     */
    private static Boolean portableMode = null;

    /**
     * When running from a jar this returns the jar's folder, or the folder above it when the jar
     * sits in a folder named app in any case. Otherwise, and on any error, it returns the working
     * directory.
     */
    public static File getAppDir() {
        try {
            File jarFile = new File(StorageUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (jarFile.isFile()) {
                File jarParent = jarFile.getParentFile();
                if (jarParent != null && jarParent.getName().equalsIgnoreCase("app")) {
                    File rootDir = jarParent.getParentFile();
                    if (rootDir != null) return rootDir;
                }
                return jarParent != null ? jarParent : new File("").getAbsoluteFile();
            }
            return new File("").getAbsoluteFile();
        } catch (Exception e) {
            return new File("").getAbsoluteFile();
        }
    }

    public static boolean isPortable() {
        if (portableMode != null) return portableMode;
        File appDir = getAppDir();
        String path = appDir.getAbsolutePath().toLowerCase();
        // Paths under a program-files folder count as installed without attempting a write.
        if (path.contains("program files") || path.contains("programfiles")) {
            portableMode = false;
            return false;
        }
        // Portable when the application directory is writable
        File testFile = new File(appDir, ".write_test_" + System.currentTimeMillis());
        // Creating and deleting a uniquely named probe file proves write access; an already
        // existing file or any exception counts as not portable.
        try {
            if (testFile.createNewFile()) {
                testFile.delete();
                portableMode = true;
                return true;
            }
        } catch (Exception e) {
        }
        portableMode = false;
        return false;
    }

    public static File getBaseStorageDir() {
        if (isPortable()) {
            return getAppDir();
        } else {
            // Installed mode stores files per user, under the LOCALAPPDATA environment folder when
            // it is set and not blank, else in a hidden folder in the home directory.
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isBlank()) {
                return new File(localAppData, "ConfigLabPro");
            }
            return new File(System.getProperty("user.home"), ".configlabpro");
        }
    }

    public static File getDataDir() {
        File dir = new File(getBaseStorageDir(), "data");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File getLogsDir() {
        File dir = new File(getBaseStorageDir(), "logs");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Unlike data and logs, updates never go in the app folder, even in portable mode.
     */
    public static File getUpdatesDir() {
        String localAppData = System.getenv("LOCALAPPDATA");
        File baseDir;
        if (localAppData != null && !localAppData.isBlank()) {
            baseDir = new File(localAppData, "ConfigLabPro");
        } else {
            baseDir = new File(System.getProperty("user.home"), ".configlabpro");
        }
        File dir = new File(baseDir, "updates");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * Only when the current database is absent does this look in the opposite mode's old place and
     * copy the file from there, leaving the original in place. A failed copy is logged, and the
     * path is still returned so a new database can be created.
     */
    public static File getDatabaseFile() {
        File dbFile = new File(getDataDir(), "fennovio.db");
        if (!dbFile.exists()) {
            File legacyFile;
            if (isPortable()) {
                // legacy portable database may have been in LocalAppData
                String localAppData = System.getenv("LOCALAPPDATA");
                File oldData = new File(localAppData, "ConfigLabPro" + File.separator + "data");
                legacyFile = new File(oldData, "fennovio.db");
            } else {
                // legacy installed database may have been in Installed folder data/
                legacyFile = new File(new File(getAppDir(), "data"), "fennovio.db");
            }
            
            if (legacyFile.exists()) {
                try {
                    Files.copy(legacyFile.toPath(), dbFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Debugger.log("StorageUtil", Translator.get("Migrated existing database to {0}", dbFile.getAbsolutePath()));
                } catch (Exception e) {
                    Debugger.error("StorageUtil", Translator.get("Failed to migrate database: {0}", e.getMessage()));
                }
            }
        }
        return dbFile;
    }
}
