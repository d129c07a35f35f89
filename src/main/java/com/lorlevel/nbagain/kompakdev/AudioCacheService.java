/*
 * Keeps one in-memory audio cache map per named cache file and starts separate services to do the
 * work: a downloader for audio files, a loader and a saver for cache files, and an updater for
 * downloads tagged with another cache file. Commands arrive through onStartCommand or bound calls,
 * and results come back as local broadcasts to the four receivers registered in onCreate. The
 * receivers update the current map and send AudioCache broadcasts of their own. The service shares
 * the current map, currentFilename and a static name-to-map registry with those services. It
 * tracks work in flight with loadingFilename, savingFilename, pendingFiles and activeDownloads,
 * and it stays in the foreground while activeDownloads is above zero. onCreate must run before any
 * command, and onDestroy unregisters the receivers before it saves and detaches the map.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusNotifier {
    /**
     * Static registry from cache file name to map, shared by every caller of registerMap and
     * findMap. It stays null until the first registerMap call, which is why findMap checks it for
     * null.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to. An empty value means no file has been
     * chosen yet, and setCurrentFile then merges the entries already in memory into the first file
     * it switches to.
     */
    private String currentFilename = "";
    /**
     * A file name the saver receiver passes to loadFile once a save ends, whether it succeeded,
     * was cancelled or failed; loadFile clears it when it loads that same name.
     */
    private String queuedFilename = "";
    /**
     * loadingFilename and savingFilename guard against duplicate work. A second request for the
     * same name while one is in flight is dropped, and the matching loader or saver broadcast
     * resets the name to "". onCreate also sets each one to "" when it registers the receiver.
     */
    private String loadingFilename;
    private String savingFilename;

    /**
     * Keys of downloads handed out and not yet settled. The set is created lazily, and every
     * removal site sets it back to null once it is empty.
     */
    private Set<String> pendingFiles;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of startForeground calls not yet settled. Each DOWNLOADED, CANCELLED or ERROR result
     * for a pending key decrements it, and at zero the service saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads;

    /**
     * Outside listener that receives each map status change after the STATUS_CHANGE broadcast has
     * gone out, if one is set.
     */
    private CacheStatusNotifier.StatusListener statusListener;

    /**
     * Given to every map the service adopts. It turns a delete result reported by the map into
     * either a DELETED broadcast or an ERROR broadcast whose message includes the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result)
                broadcastDeleted(key, path);

            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Field initializers run in order, so deleteListener above is already set when this map is
     * built. Declaring this field first would pass null instead. onCreate replaces the map if it
     * is null or the shared EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * isChanged compares these times. lastModifiedTime is stamped on each status change and each
     * load, and lastSavedTime takes the start time of the last save that succeeded.
     */
    private long lastSavedTime;
    private long saveStartedTime;
    private long lastModifiedTime;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to the current map. Each change stamps lastModifiedTime so that a later
     * saveIfChanged writes the map, and it sends the status name and the key as a STATUS_CHANGE
     * broadcast.
     */
    private CacheStatusNotifier.StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastModifiedTime = System.currentTimeMillis();
            Intent broadcastStatus = new Intent();

            broadcastStatus.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.STATUS_CHANGE");
            broadcastStatus.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastStatus.putExtra("com.lorlevel.nbagain.kompakdev.extra.STATUS", status.name());
            broadcastStatus.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcastStatus);

            if (statusListener != null)
                statusListener.onStatusChanged(filename, status);
        }
    };
    /**
     * Set in onCreate; every receiver registration and every outgoing broadcast goes through this
     * in-process manager.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.setBaseDirectory(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the one in
        // getNotificationBuilder, and the channel has low importance, stays hidden on the lock
        // screen and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // Without this listener, status changes would not stamp lastModifiedTime and saveIfChanged
        // would skip the write.
        cacheMap.statusListener = mapStatusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field. One create/destroy cycle therefore registers each receiver once.
        if (downloaderReceiver == null) {
            // Covers all five FileDownloader results that FileDownloaderReceiver handles.
            IntentFilter filesFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.DOWNLOADED");
            filesFilter.addAction("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.DOWNLOADING");
            filesFilter.addAction("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.PROGRESS");
            filesFilter.addAction("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.CANCELLED");
            filesFilter.addAction("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.ERROR");
            filesFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            broadcastManager.registerReceiver(downloaderReceiver, filesFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Commands are told apart by action string; the START action only makes sure the service
        // has been created.
        String action = intent.getAction();

        if (action.equals("com.lorlevel.nbagain.kompakdev.AudioCache.action.START")) {

        } else if (action.equals("com.lorlevel.nbagain.kompakdev.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

            // A missing or empty FILENAME falls back to currentFilename. If both are empty,
            // saveMap returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED the save happens only when isChanged is true. Either way,
            // saveMap drops the request while a save of the same name is running.
            if (intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.ONLY_IF_CHANGED", false)) {
                if (isChanged())
                    requestSave(filename);
            } else
                requestSave(filename);
        } else if (action.equals("com.lorlevel.nbagain.kompakdev.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

            // Same fallback as for saves; loadFile ignores an empty name and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            loadFile(filename);

        } else if (action.equals("com.lorlevel.nbagain.kompakdev.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.lorlevel.nbagain.kompakdev.AudioCache.action.DOWNLOAD")) {
            // The episode key is the source URI. OVERWRITE makes startDownload skip its
            // already-cached check.
            String episodeKey = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", false);

            // The optional PendingIntent rides along with the download, and FileDownloaderReceiver
            // or AudioCacheUpdaterReceiver sends it once the file has arrived.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY_INTENT");
            startDownload(episodeKey, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.lorlevel.nbagain.kompakdev.AudioCache.action.DELETE")) {
            String episodeKey = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");
            deleteFile(episodeKey);
        }
        // The system will not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Writes the current map under currentFilename only when something changed after the last save
     * started. Downloads that settle the counter and onDestroy call it.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            saveMap(currentFilename, cacheMap);
        }
    }

    /**
     * Unconditional save; saveMap still does its empty-name, null-map and in-progress checks.
     */
    private void requestSave(String filename) {
        saveMap(filename, cacheMap);
    }

    /**
     * The saver intent carries only the file name, so the map is registered under that name before
     * the saver starts. savingFilename and saveStartedTime are set before the start so the SAVED
     * broadcast can be matched and dated.
     */
    private void saveMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null)
            return;

        // Dropped, not queued: a change made during a running save stays unsaved until the next
        // save request.
        if (filename.equals(this.savingFilename)) // save is currently in progress
            return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map);
        intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartedTime = System.currentTimeMillis();
        // Uses startForegroundService because, from API 26, a background app cannot start services
        // with plain startService.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFilename, so
     * AudioCacheLoaderReceiver can match its result. Clearing queuedFilename here keeps the saver
     * receiver from loading the same file a second time.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return;

        if (filename.equals(this.loadingFilename)) // load already in progress
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Empty names are ignored, and a null map removes the entry instead of storing null, which
     * ConcurrentHashMap would reject.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0)
            return;

        if (audioCacheMaps == null)
            audioCacheMaps = new ConcurrentHashMap<>();

        if (map != null)
            audioCacheMaps.put(filename, map);

        else
            audioCacheMaps.remove(filename);
    }

    /**
     * Returns null for a null or empty name, when no map has been registered yet, or when the name
     * has no entry.
     */
    public static AudioCacheMap findMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 && audioCacheMaps != null)
            map = audioCacheMaps.get(filename);

        return map;
    }

    /**
     * Merges a cache file into the current map unless the name is currentFilename or has been
     * flagged notfound_<name> in the "AudioCacheService" preferences. The loader runs with
     * MERGE_AND_DELETE, and its result goes to the mergeAndDelete branch of
     * AudioCacheLoaderReceiver.
     */
    public final void ensureLoaded(String filename) {
        if (filename.length() <= 0)
            return;

        boolean notfound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        if (!notfound) {
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME", filename);
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * If no map is registered under the name, a fresh empty map becomes current, is registered,
     * and a load starts. The LOADED result calls this method again and finds the registered map.
     * Otherwise the registered map is adopted with this service's listeners, and with merge it
     * first calls merge on that map, passing the map in use.
     */
    private void switchCurrent(String filename, boolean merge) {
        AudioCacheMap map = findMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = mapStatusListener;

            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = mapStatusListener;

            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFilename = filename;
    }

    /**
     * Does nothing for an empty name or the current file. The first file chosen merges the entries
     * already in memory. A later switch registers and saves the old map under its own name first,
     * then switches without merging. Example: current "a" to "b" saves "a", then loads or adopts
     * "b".
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0)
            return;

        if (cacheMap != null) {
            if (filename.equals(currentFilename))
                return;

            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCurrent(filename, true);
                return;
            }

            registerMap(currentFilename, cacheMap);

            requestSave(currentFilename);
        }

        switchCurrent(filename, false);
    }

    /**
     * Example: a change at time 1000, a save started at 1200 and another change at 1300 leave
     * lastSavedTime at 1200 after SAVED, so this stays true.
     */
    private boolean isChanged() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * The ArraySet is created on first use; adding a key twice keeps one entry.
     */
    private void addPending(String key) {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();

        pendingFiles.add(key);
    }

    /**
     * False for a null key or while no download is pending.
     */
    final boolean isPending(String key) {
        return pendingFiles != null && key != null && pendingFiles.contains(key);
    }

    /**
     * Plain download with no overwrite and no autoplay; returns startDownload's result.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * One builder is kept so every progress update changes the same ongoing notification, and
     * setOnlyAlertOnce stops repeated sounds.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, when the cached file still exists on disk
     * (status READY plus an ALREADY_IN_CACHE broadcast), or when the download has been handed out.
     * Returns false with no map, an empty key or no storage. A key marked cached whose file is
     * gone is downloaded again.
     */
    public final boolean startDownload(String episodeKey, boolean overwrite, boolean autoplay, final PendingIntent autoplayBroadcast) {
        if (isPending(episodeKey))
            return true;

        if (cacheMap != null && episodeKey != null && episodeKey.length() > 0) {
            if (!overwrite && cacheMap.isCached(episodeKey)) {
                String path = cacheMap.getPath(episodeKey);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(episodeKey, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", episodeKey);
                    broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                    return true;
                }
            }

            if (CacheSettings.isStorageAvailable()) {
                Notification notification = getNotificationBuilder().setContentText("").build();
                ++activeDownloads;
                // The service goes foreground once per download handed to the downloader. The
                // receivers drop it again when activeDownloads reaches zero.
                startForeground(R.id.audio_download_notification, notification);
                // Setting QUEUED goes through mapStatusListener, so it sends a STATUS_CHANGE
                // broadcast and stamps lastModifiedTime.
                cacheMap.setStatus(episodeKey, CacheItem.CacheStatus.QUEUED);

                // Makes sure the cache directory exists before the downloader writes into it;
                // mkdirs returns false if the directory already exists, and that result is not
                // checked.
                File baseDirFile = new File(cacheMap.getDirectory());
                baseDirFile.mkdirs();

                // The new file name is stored before getPath runs, so TO_PATH points at that name
                // inside the cache directory.
                String filename = cacheMap.createFilename(episodeKey);
                cacheMap.setFilename(episodeKey, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", episodeKey);
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH", cacheMap.getPath(episodeKey));
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current at request time.
                // FileDownloaderReceiver compares the tag with currentFilename to spot results
                // that belong to another cache file.
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayBroadcast != null) {
                    intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY_INTENT", autoplayBroadcast);
                }
                intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.OVERWRITE", false);
                // The downloader is told to accept audio and to reject HTML responses.
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.lorlevel.nbagain.kompakdev.extra.UNACCEPTABLE_MIME_TYPES", mimes);

                startService(intent);
                // Marked pending only after the service start, so a repeat call for the same key
                // returns true early without counting a second foreground start.
                addPending(episodeKey);

                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING keys are sent a CANCEL. Its CANCELLED broadcast, if one comes, is
     * handled by FileDownloaderReceiver, which settles the counter.
     */
    public final void cancelDownload(String episodeKey) {
        if (cacheMap == null || episodeKey == null || episodeKey.length() <= 0)
            return;

        CacheItem.CacheStatus status = cacheMap.getStatus(episodeKey);

        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", episodeKey);
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUDIO_CACHE_FILENAME", currentFilename);

            startService(intent);
        }
    }

    /**
     * Returns false with no map, an empty key, no storage, or a key that is not cached. Otherwise
     * it returns true before the deletion has finished, and a failure shows up only later as an
     * ERROR broadcast. If the file is already gone, the flags are cleared without any broadcast.
     */
    public final boolean deleteFile(final String episodeKey) {
        if (cacheMap == null || episodeKey == null || episodeKey.length() <= 0)
            return false;

        if (!CacheSettings.isStorageAvailable())
            return false;

        if (!cacheMap.isCached(episodeKey))
            return false;

        final String path = cacheMap.getPath(episodeKey);

        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The result may come after onDestroy has let go of cacheMap.
                final AudioCacheMap map = cacheMap;
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            map.setCached(episodeKey, false);
                            map.setStatus(episodeKey, CacheItem.CacheStatus.READY);
                            broadcastDeleted(episodeKey, path);
                        } else {
                            broadcastErrorFor(episodeKey, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);

            } else {
                cacheMap.setCached(episodeKey, false);
                cacheMap.setStatus(episodeKey, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * These accessors delegate to the current map and return empty or false defaults once
     * onDestroy has cleared it.
     */
    public final CacheItem getItem(String from_url) {
        if (cacheMap != null)
            return cacheMap.getItem(from_url);
        else
            return CacheItem.empty();
    }

    public final boolean hasEntry(String episodeKey) {
        if (cacheMap != null)
            return cacheMap.hasEntry(episodeKey);
        else
            return false;
    }

    public final boolean isCached(String episodeKey) {
        if (cacheMap != null)
            return cacheMap.isCached(episodeKey);
        else
            return false;
    }

    public final void setCachedFlag(String episodeKey, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(episodeKey, cached);
    }

    public final void updateProgress(String episodeKey, int percent) {
        if (cacheMap != null)
            cacheMap.setProgress(episodeKey, percent);
    }

    public final void setStatus(String episodeKey, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(episodeKey, status);
    }

    public final String getPath(String episodeKey) {
        if (cacheMap != null)
            return cacheMap.getPath(episodeKey);
        else
            return "";
    }

    /** The full path of a cache file name (CacheItem.filePath), unlike getPath, which takes a key. */
    public final String getCachePath(String fileName) {
        if (cacheMap != null)
            return new File(cacheMap.getDirectory(), fileName).getPath();
        else
            return "";
    }

    /**
     * Receivers are unregistered first so no late result can change state. The map is saved while
     * cacheMap is still set, since saveMap ignores a null map. The listeners are then detached so
     * the map, which may still be in the static registry, no longer calls back into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for a later bind instead of onBind.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder that holds this service.
        return new LocalBinder<>(this);
    }

    /**
     * The broadcast helpers below all build an AudioCache broadcast with the default category and
     * send it through broadcastManager.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", from);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", from);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Error with an empty FILE extra and no message, used when nothing more specific is known.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorFor(String file, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * A downloader result changes the current map only if it is tagged with currentFilename or its
     * key is in the map. The pending and counter handling also covers keys of other cache files,
     * which the updater records.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.AUDIO_CACHE_FILENAME");
            // Worked out once for each broadcast; a missing tag counts as not current.
            boolean isCurrentFile = filename != null && filename.equals(currentFilename);

            if ("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    // cacheMap is non-null here because onDestroy unregisters this receiver before
                    // clearing it.
                    if (isCurrentFile || cacheMap.hasEntry(from)) {
                        String to = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding again is harmless, since the set keeps one copy of each key.
                        addPending(from);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", from);
                        broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH", to);
                        broadcastManager.sendBroadcast(broadcast);

                    }
                }

            }
            if ("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(from)) {
                        String to = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH");
                        // Marked cached before the status change, so a STATUS_CHANGE listener sees
                        // the flag already set.
                        cacheMap.setCached(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as finished.
                            PendingIntent autoplayBroadcast = intent.getParcelableExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY_INTENT");
                            if (autoplayBroadcast != null) {

                                try {
                                    autoplayBroadcast.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Autoplay intent was cancelled
                                }

                            }
                        }

                        // Read before the removal below, since isPending would be false
                        // afterwards.
                        boolean pending = isCurrentFile || isPending(from);
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        broadcastDownloaded(from, to);

                        if (pending) {
                            // The clamp keeps the counter from going below zero when more end
                            // results arrive than starts, for example a result tagged with the
                            // current file for a key this instance never started.
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                // true removes the download notification along with the foreground
                                // state.
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater
                    if (!isCurrentFile) {
                        String to = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH");

                        // A result is forwarded only when the cache file tag, the key and the path
                        // are all non-empty.
                        if (filename != null && !filename.isEmpty() &&
                                from != null && !from.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            // All downloader extras are copied, and then the file, key and path
                            // extras are set under the names the updater reads.
                            Intent updateIntent = new Intent("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.KEY", from);
                            updateIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PATH", to);
                            // The autoplay intent was sent above when the current map has the key.
                            if (cacheMap.hasEntry(from))
                                updateIntent.removeExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY");

                            // Example: key k tagged "b" while "a" is current and k is in the map.
                            // k was settled above, so the updater's SAVED finds it not pending and
                            // only broadcasts DOWNLOADED. If k is not in the map, the updater's
                            // SAVED settles it instead.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(from)) {
                        // A missing byte extra reads as 0, and with a maximum of 0 the progress
                        // bar is not shown.
                        long progressBytes = intent.getLongExtra("com.lorlevel.nbagain.kompakdev.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lorlevel.nbagain.kompakdev.extra.TOTAL_BYTES", 0);

                        // Show only the file name part of the target path
                        String displayName = "";
                        String filePath = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.TO_PATH");
                        if (filePath != null) {
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = filePath.substring(pos + 1);
                            } else {
                                displayName = filePath;
                            }
                        }

                        Notification notification = getNotificationBuilder().setContentText(displayName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Same id as startForeground, so this replaces the foreground notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(from)) {
                        // The status changes only for known keys, but a pending key is settled
                        // below either way.
                        cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                    }

                    // A download of another cache file ends here too: nothing else settles it.
                    boolean pending = isCurrentFile || isPending(from);

                    if (pending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI");

                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);
                        // A non-empty message is passed on; otherwise the generic error without a
                        // file is sent.
                        String message = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.ERROR_MESSAGE");

                        if (message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.lorlevel.nbagain.kompakdev.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                    }

                    // Settled the same way as a cancellation, so a failed download still releases
                    // its foreground start.
                    boolean pending = isCurrentFile || isPending(from);

                    if (pending) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(from);
                            if (pendingFiles.isEmpty())
                                pendingFiles = null;
                        }

                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags the name so ensureLoaded skips it; apply writes the flag in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Handles loader results for both plain loads started by loadFile and merge loads started by
     * ensureLoaded, which carry MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.MERGE_AND_DELETE", false);

                    // A merge load adopts the loaded map, merges the map in use into it and
                    // registers it under currentFilename. It then deletes the source file from the
                    // app's private files directory, flags the name as not found and drops its
                    // registry entry so the file is merged only once. The new lastModifiedTime
                    // makes the next saveIfChanged write the merged content under currentFilename.
                    if (mergeAndDelete) {
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = findMap(filename);
                            // If no map is registered under the loaded name, the merge result is
                            // dropped without any broadcast.
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = mapStatusListener;

                                if (map != cacheMap && cacheMap != null) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentFilename, cacheMap);

                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // The result of deleting the merged file is ignored
                                        }
                                    }).execute(path);

                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && audioCacheMaps != null)
                                    audioCacheMaps.remove(filename);

                                lastModifiedTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load result is applied only if the file is still current. A result
                        // that arrives after a switch to another file is ignored, and only ends
                        // its load.
                        if (filename.equals(currentFilename)) {
                            // Finds the map now registered under this name and, if it differs from
                            // the map in use, merges that one into it.
                            switchCurrent(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";

                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is tracking gets a CANCELLED broadcast.
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                boolean MERGE_AND_DELETE = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.MERGE_AND_DELETE", false);

                // A missing merge source is flagged so ensureLoaded stops asking for it. A missing
                // current file ends the load with an error, and the empty map from switchCurrent
                // stays current.
                if (MERGE_AND_DELETE) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                boolean MERGE_AND_DELETE = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.MERGE_AND_DELETE", false);

                // Merge-load errors are dropped without flagging the file, so a later ensureLoaded
                // tries again.
                if (!MERGE_AND_DELETE && (filename != null && filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Results for a name other than savingFilename are ignored. Each way a save can end clears
     * savingFilename and then loads any queued file, so a load waits for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlevel.nbagain.kompakdev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {

                    // The save holds what changed before it started; a later change keeps
                    // isChanged true.
                    lastSavedTime = saveStartedTime;

                    // Tells listeners which file was written.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorlevel.nbagain.kompakdev.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    // The map is still changed, so a later saveIfChanged will try again.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }


            }
        }
    }

    /**
     * Results from AudioCacheUpdater for downloads tagged with another cache file. A SAVED result
     * sends the autoplay intent if it still carries one, broadcasts DOWNLOADED and, for a pending
     * key, settles the foreground counter the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                String pathname = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.PATH");

                // This extra was removed before forwarding when the current map had the key, so
                // autoplay fires only once for a download.
                boolean autoplay = intent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayBroadcast = intent.getParcelableExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY_INTENT");
                    if (autoplayBroadcast != null) {

                        try {
                            autoplayBroadcast.send();
                        } catch (PendingIntent.CanceledException e) {

                        }

                    }
                }
                if (isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty())
                            pendingFiles = null;
                    }
                    // DOWNLOADED goes out whether or not the key was pending; only pending keys
                    // change the counter.
                    broadcastDownloaded(key, pathname);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);

                    }
                } else {
                    broadcastDownloaded(key, pathname);
                }
            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update sends no broadcast of its own; it only releases the
                // key's foreground start.
                String key = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty())
                            pendingFiles = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.lorlevel.nbagain.kompakdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingFiles != null) {
                        pendingFiles.remove(key);
                        if (pendingFiles.isEmpty())
                            pendingFiles = null;
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);

                    }
                }
            }
        }
    }
}
