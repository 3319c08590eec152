/*
 * Constants naming the application and its version, plus the remote addresses used to check for a
 * newer version and to download the update archive, the portable archive and the installer.
 */
package com.fennovio;

public class AppConfig {
    public static final String APP_NAME = "ConfigLabPro";
    public static final String APP_VERSION = "1.2.2";
    public static final String VERSION_CHECK_URL = "https://updates.example/files/downloads/desktop/latest/version.php";
    public static final String DOWNLOAD_UPDATE_URL = "https://updates.example/files/downloads/desktop/latest/AppUpdate.zip";
    public static final String DOWNLOAD_PORTABLE_URL = "https://updates.example/files/downloads/desktop/latest/AppPortable.zip";
    public static final String DOWNLOAD_MSI_URL = "https://updates.example/files/downloads/desktop/latest/AppSetup.msi";
}
