/*
 * Service that records one finished download in a named cache map and saves it, working on its
 * worker thread. It then echoes the request's extras in a local broadcast whose action ends in
 * SAVED, CANCELLED or ERROR. A map registered with AudioCacheService is changed in place, so its
 * listeners hear of the change. Otherwise the saved map is read, or a new one is created. Like
 * AudioCacheSaver, it enters the foreground in onStartCommand and leaves it in onDestroy.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file that is not the current one: the map
 * of AUDIO_CACHE_FILENAME (the registered one, else the one saved in the app's files, else a new
 * one) marks KEY as cached at PATH and DOWNLOADED, and is saved. It reports SAVED, CANCELLED (the
 * service was destroyed first) or ERROR with all extras of the request (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT ...). It is started with startForegroundService, so it shows a notification
 * while it works.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.lorlevel.nbagain.kompakdev.";
    private static final int NOTIFICATION_ID = 1003;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startWorkForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction()))
            return;

        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "SAVED";
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                // Missing values are treated like failed I/O, so they also end as ERROR.
                if (filename == null || filename.length() == 0 || key == null || path == null)
                    throw new IOException("No cache file, key or path");
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.readFrom(getFileStreamPath(filename));
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // Only the last path segment is stored, since names are resolved against the cache
                // folder: "/x/cache/audio/ab_1.mp3" becomes "ab_1.mp3". setFilename clears the
                // cached flag, so setCached(true) must come after it.
                map.setFilename(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
