/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks a branch by intent
 * action. A load reads a file through a PlaylistLoader and checks its age. An expand builds a
 * fuller playlist from four string-array resources through a PlaylistExpander. A save writes a
 * playlist back through a loader. The static currentPlaylist is the shared hand-off: a successful
 * load or expand replaces it, and expand and save read it, so they only have something to work on
 * after a load or a setCurrentPlaylist call. Status changes go through setStatus, which also
 * persists the status name so the static helpers can read it from any context, while cancel
 * intents are caught in onStartCommand on the main thread so they can flag the running job.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio476459_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, and every broadcast goes through it, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Names the preferences file that holds the last status under PREF_STATUS; setStatus writes it
     * and the static getStatus helpers read it.
     */
    private static final String PREFS_NAME = "com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String actionPrefix = "com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.";
    private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
    private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
    private static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
    /**
     * Extra keys use a shorter prefix than actionPrefix, so senders must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
    private static final String BROADCAST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    /**
     * Used only when a load intent omits EXTRA_MAX_AGE_MILLISECS; 24*60*60*1000 = 86,400,000 fits
     * in an int, so the product does not overflow before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    /**
     * These four volatile fields are written on the worker thread in onHandleIntent and read from
     * the main thread in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared across service instances and with callers of the static accessors,
     * and it stays set after the service is destroyed; nothing synchronizes access to it.
     */
    private static Playlist currentPlaylist;

    public Audio476459_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio476459_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is doing the write and is left running; otherwise a pending or
        // running load is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel can take
        // effect while onHandleIntent is still busy with an earlier job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so any later load or expand handled by this same instance is
                // reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation of any loader or
                // expander still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see IntentService#onHandleIntent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // Checked only after the load returns; a cancel broadcasts ERROR with
                    // CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left
                    // as it was.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // p is null when the file was stale, missing, unreadable or the loader
                        // failed; the broadcast status tells which, e.g. STALE or NOT_FOUND, or
                        // still LOADING after a failure that threw nothing.
                        if (p == null) {
                            final Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(BROADCAST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(playlistNotLoaded);
                        } else {
                            // 방송전에 playlist 를 currentPlaylist 에 설치
                            if (p != null) {
                                final Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(BROADCAST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The broadcast carries only the id, so receivers get the playlist
                                // itself from getCurrentPlaylist.
                                currentPlaylist = p;
                                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, p.id);
                                broadcaster.sendBroadcast(playlistLoaded);
                            }
                        }
                    }
                } else {
                    // An empty or missing filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Make sure we have the current playlist to expand.
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    // Missing resource ids default to 0 and are passed to getStringArray
                    // unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean save = (!"".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before build so onStartCommand and onDestroy can
                            // cancel it mid-build; the source playlist's metadata is copied
                            // across.
                            expander = new Playlist.PlaylistExpander(p.id, p.name);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResid);
                            expander.sourceUrl = p.sourceUrl;
                            expander.imageUrl = p.imageUrl;
                            expander.author = p.author;
                            expander.category = p.category;
                            expander.path = p.folder;
                            expander.context = this;
                            expanded = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel wins over a built result, so a cancelled expansion is never
                    // installed or saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        com.lorlevel.nbagain.kompakdev.AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(playlistExpanded);
                        }

                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist yet: expand needs a prior load or setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        try {
            // Taken before load, so time spent reading does not count toward the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or failure p stays null and the status stays LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                ; // do nothing if cancelled or aborted
            } else {
                long age = now - loader.savedTime;
                // maxAge of 0 or less never marks stale. Example: maxAge 86,400,000 and
                // savedTime 25 hours ago gives age 90,000,000, so stale; a savedTime in the future
                // gives a negative age, also stale.
                boolean isStale = (maxAge > 0) && ((age < 0) || (age > maxAge));
                if (isStale) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only a fresh playlist is converted and passed to AudioService.
                    p = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    com.lorlevel.nbagain.kompakdev.AudioService.onPlaylistLoaded(p);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy, seeing status SAVING, leaves this writer
            // alone.
            loader = new Playlist.PlaylistLoader(p);
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                final Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                // action 을 broadcast 한다.
                broadcaster.sendBroadcast(playlistSaved);
                // The return skips the error path; a failed precondition or an IOException falls
                // through to ERROR_SAVING.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first for this process; commit writes synchronously, so a getStatus
        // call right afterwards sees the new name.
        status = newStatus;
        SharedPreferences prefs;
        SharedPreferences.Editor ed;
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored; otherwise the stored name is mapped back to
     * its enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Max age 0L turns off the staleness check in loadPlaylist, so a saved playlist of any age is
     * loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent getPlaylist = new Intent(ACTION_LOAD, null,
                context, Audio476459_PlaylistManager.class);
        getPlaylist.putExtra(EXTRA_FILENAME, filename);
        getPlaylist.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return getPlaylist;
    }

    /**
     * The status is read from the field, so callers call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            error.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // The action is broadcast.
        broadcaster.sendBroadcast(error);
    }

    /**
     * Receivers can rebuild the broadcast actions from this, e.g. prefix +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return actionPrefix;
    }
}
