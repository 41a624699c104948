package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * What the pause menu's gear section needs from the hosting activity.
 */
interface GearHost {
    /** @return true if the gear section uses the port's resources. */
    default boolean gearUsesPortResources() {
        return false;
    }

    /** @return an extra status line for the driver section, null — none. */
    default String driverStatus() {
        return null;
    }

    /** @return frame statistics for the gear status, null — nothing to show. */
    default float[] frameStats() {
        return null;
    }

    /**
     * @return the folder the user puts driver files in for import.
     */
    default File driverImportDir() {
        // The folder lies under the external storage root in Download, named after dataDirName().
        return new File(Environment.getExternalStorageDirectory(),
                "Download/" + dataDirName() + "/drivers");
    }

    /** @return the default driver, by default the GPU's default from {@code d}. */
    default String defaultDriver(VkDrivers d) {
        // d must not be null.
        return d.gpuDefault();
    }

    /** @return the driver forced by the host, null — none. */
    default String forcedDriver() {
        return null;
    }

    /** @return the URL of the remote driver manifest. */
    default String driverManifestUrl() {
        return "https://drivers.example/doom-port/main/drivers/manifest.json";
    }

    /** @return the URL of the driver sources catalog. */
    default String driverSourcesUrl() {
        return "https://drivers.example/doom-port/main/drivers/sources.json";
    }

    /** @return the request code of the zip import picker. */
    default int driverZipRequest() {
        // This must differ from the host's other request codes, because the result is matched by
        // it.
        return 4712;
    }

    /** @return true if the import picker may select several files. */
    default boolean driverMultiPick() {
        // When false, the picker returns one file per import.
        return false;
    }

    /** @return true once the native library is loaded. */
    boolean libraryLoaded();

    /** @return the activity for intents and dialogs. */
    Activity activity();

    /** @return true once the game has started. */
    boolean started();

    /** Re-applies the immersive mode. */
    void immersive();

    /** Writes a line to the host's log. */
    void crumb(String v);

    /** The name of the game's data folder. */
    String dataDirName();

    /** The driver manager. */
    VkDrivers drivers();

    /** The game's preferences. */
    SharedPreferences gamePrefs();
}
