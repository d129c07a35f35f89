/*
 * Service that saves one registered cache map to the app's private files on its worker thread. It
 * then sends a local broadcast whose action ends in the result word, with FILENAME attached.
 * onStartCommand enters the foreground before the intent joins IntentService's queue, and
 * onDestroy leaves it. startWorkForeground is shared with AudioCacheUpdater, which passes its own
 * notification id.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findMap) to the app's files under
 * that name and reports SAVED, CANCELLED (the service was destroyed first) or ERROR. It is started
 * with startForegroundService, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.lorlevel.nbagain.kompakdev.";
    /**
     * Differs from AudioCacheUpdater's 1003, so each service keeps its own notification.
     */
    private static final int NOTIFICATION_ID = 1002;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before queuing, so each start meets the foreground requirement
        // even while an earlier intent is still being worked on. Repeated calls reuse the same
        // notification id.
        startWorkForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Shows the ongoing "working" notification that a service started with startForegroundService needs. */
    static void startWorkForeground(Service service, int notificationId) {
        // The channel is created by AudioCacheService, which starts these services.
        service.startForeground(notificationId, new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result = "SAVED";
        // Destruction is checked only once, before the write. A write that has started always
        // finishes.
        if (destroyed) {
            result = "CANCELLED";
        } else {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            try {
                // A name with no registered map ends as ERROR through the same catch as a failed
                // write.
                if (map == null)
                    throw new IOException("No cache map for " + filename);
                // writeTo goes through AtomicFile, so after a failure the earlier saved copy is
                // still there.
                map.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The name goes back as received, which may be null.
        broadcast.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
