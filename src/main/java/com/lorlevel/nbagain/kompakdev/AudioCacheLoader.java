/*
 * Service that loads one saved cache map on its worker thread and reports the outcome by a local
 * broadcast whose action ends in the result word. onDestroy runs on the main thread and sets the
 * volatile destroyed flag. That flag is checked both before and after the read, so a map that
 * finishes reading after destruction is never registered. Intents are handled one at a time, in
 * order, by IntentService.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files, registers it with
 * AudioCacheService.registerMap and reports LOADED, FILE_NOT_FOUND, CANCELLED (the service was
 * destroyed first) or ERROR. FILENAME and MERGE_AND_DELETE travel back with the result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.lorlevel.nbagain.kompakdev.";

    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "LOADED";
        // A missing or empty file name gives ERROR without touching storage, unless the service is
        // already being destroyed, which gives CANCELLED.
        if (destroyed || filename == null || filename.length() == 0) {
            result = destroyed ? "CANCELLED" : "ERROR";
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFrom(getFileStreamPath(filename));
                // The read may take long enough for the service to be destroyed meanwhile. The
                // flag is checked again so that map is dropped instead of registered.
                if (destroyed)
                    result = "CANCELLED";
                else
                    AudioCacheService.registerMap(filename, map);
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        // The action carries the result, e.g. the prefix plus
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND". The DEFAULT category is added to every
        // broadcast.
        Intent broadcast = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed through to the receiver, as false when the request did
        // not set it.
        broadcast.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
