/*
 * Static switches that the cache code reads before it caches or downloads. Only the storage check
 * depends on the device.
 */
package com.lorlevel.nbagain.kompakdev;

import android.os.Environment;

/**
 * Cache settings. The app has no setting screen for the cache, so caching and downloads are
 * always on.
 */
public class CacheSettings {
    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isDownloadEnabled() {
        return true;
    }

    /**
     * True when the shared storage is mounted or the folder that holds the cache folder can be
     * written.
     */
    public static boolean isStorageAvailable() {
        // Either condition is enough: shared storage in the mounted state, or a writable
        // AudioCacheMap base folder when shared storage is not mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || AudioCacheMap.getBaseDirectory().canWrite();
    }
}
