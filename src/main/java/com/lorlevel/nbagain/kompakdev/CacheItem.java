/*
 * A mutable record of one cache entry: whether it is cached, its file name, its status and a
 * progress value. All of these are public fields that callers set directly.
 */
package com.lorlevel.nbagain.kompakdev;

/**
 * One entry of an AudioCacheMap. filePath is the name of the downloaded file inside the cache
 * folder (AudioCacheMap.getDirectory); AudioCacheMap.getPath gives the full path.
 */
public class CacheItem {
    public enum CacheStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean cached;
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A new entry that is not cached, has no file and the status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
