/*
 * Handles playlist work for LOAD, EXPAND and SAVE intents on the IntentService worker thread. It
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). The
 * current playlist sits in a static field shared with callers: a successful load or expansion
 * replaces it, and SAVE writes it out. Every status change is also stored in private
 * SharedPreferences, so the static status helpers can read it from any context. CANCEL is acted on
 * in onStartCommand on the main thread by flagging the service, the loader and the expander, and
 * onHandleIntent checks these after its work returns.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476442_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because onStartCommand and onDestroy cancel them from the main
	 * thread while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * EXPAND reads this playlist and SAVE writes it. A successful load or expansion replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a CANCEL intent sets this, and nothing here clears it, so it stays set for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio476442_PlaylistManager() {
		super("Audio476442_PlaylistManager");
	}

	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		Audio476442_PlaylistManager.currentPlaylist = playlist;
	}

	/* package */ static Playlist getCurrentPlaylist() {
		return Audio476442_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save that is in progress can
		// finish when the service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is checked here, before queuing, because onHandleIntent takes intents one at
			// a time and would only reach it after the current work had ended.
			if ((Audio476442_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}

		String action = workIntent.getAction();
		if ((Audio476442_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
			this.setStatus(PlaylistStatus.LOADING);
			String filename = workIntent.getStringExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME");
			// The default is one day. A value of 0 or less accepts a saved playlist of any age.
			long maxAge = workIntent.getLongExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename);
				return;
			}

			Playlist playlist = this.loadPlaylist(filename, maxAge);

			// check if we've been cancelled, either by onDestroy() or onStartCommand()
			if (cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename);
				return;
			}

			// A null playlist without cancellation means the file was not found, was stale or
			// failed to load. The status that loadPlaylist set is sent with NOT_LOADED so
			// receivers can tell these cases apart.
			if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio476442_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		if ((Audio476442_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
			this.setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist inputPlaylist = getCurrentPlaylist();
			if (inputPlaylist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null);
				return;
			}
			String inputPlaylistId = inputPlaylist.id;

			// get the raw string metadata resources
			int filesResId = workIntent.getIntExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = workIntent.getIntExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = workIntent.getIntExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int tracktypesResId = workIntent.getIntExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String saveFilename = workIntent.getStringExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME");
			// Saving needs the flag to be set and a name that is not empty. A missing name gets
			// past this check and is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = (!"".equals(saveFilename) && workIntent.getBooleanExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// check if we've been cancelled before doing work
			if (cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, inputPlaylist.id);
				return;
			}
			else {
				if (inputPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander copies index, position, shuffle, repeat and folder from the
						// input playlist. It then builds a new playlist from the four string
						// arrays named by the resource ids.
						this.expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
						String paths[] = res.getStringArray(filesResId);
						String titles[] = res.getStringArray(titlesResId);
						String descriptions[] = res.getStringArray(descriptionsResId);
						String trackTypes[] = res.getStringArray(tracktypesResId);
						this.expander.currentIndex = inputPlaylist.currentIndex;
						this.expander.shuffleMode = inputPlaylist.shuffleMode;
						this.expander.currentPosition = inputPlaylist.currentPosition;
						this.expander.repeatMode = inputPlaylist.repeatMode;
						this.expander.path = inputPlaylist.folder;
						this.expander.context = this;
						playlist = this.expander.setTracks(paths, titles, descriptions, trackTypes).build();
					}
				}
			}

			// check if we've been cancelled, either by onDestroy() or onStartCommand()
			if (this.expander != null && this.expander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, inputPlaylist.id);
				return;
			}

			if (playlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, inputPlaylistId);
			}
			else {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio476442_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes the current one before the broadcast goes out,
					// so receivers that call getCurrentPlaylist see it.
					Audio476442_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The expander's result is saved straight away, so the status moves from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					this.savePlaylist(playlist, saveFilename);
				}
			}
			return;
		}

		if ((Audio476442_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			String filename = workIntent.getStringExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME");
			// Saves whatever playlist is current. If none has been loaded or expanded yet,
			// savePlaylist reports ERROR_SAVING.
			this.savePlaylist(Audio476442_PlaylistManager.currentPlaylist, filename);
			return;
		}

		if ((Audio476442_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			// CANCEL has already been acted on in onStartCommand, so here it is only taken off the
			// queue.
			return;
		}
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist == null) {
			return;
		}

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio476442_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist becomes the current one before its id and file name are broadcast.
		Audio476442_PlaylistManager.currentPlaylist = playlist;
		broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The new loader is kept in the field so that CANCEL and onDestroy can stop it. The result is
	 * null on cancel or failure, and in that case the status stays LOADING, as the caller set it.
	 * Otherwise the status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		try {
			// now is read before loading, so the time spent reading the file does not count toward
			// the age.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				return playlist;
			}
			long age = now - this.loader.savedTime;
			// A negative age, meaning a saved time in the future, is stale unless maxAge is 0 or
			// less. Example: maxAge of one day and a save two hours ago give an age of 7,200,000
			// ms, which is within 86,400,000, so the result is FRESH.
			if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
				playlist = this.loader.toPlaylist(this);
				this.setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				this.setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename);
			return;
		}

		this.setStatus(PlaylistStatus.SAVING);
		// The loader field is replaced by one wrapping the playlist. Because the status is SAVING,
		// onDestroy leaves this loader running.
		this.loader = new Playlist.PlaylistLoader(playlist);

		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio476442_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename);
		}
	}

	private void broadcastError(String filename) {
		this.broadcastError(filename, null);
	}

	/**
	 * Every error uses this one broadcast with the current status name. The file name and playlist
	 * id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio476442_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the stored copy are kept in step. commit writes synchronously, so the
		// stored status is set before any later broadcast.
		this.status = status;
		SharedPreferences fileSettings = getSharedPreferences("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager", MODE_PRIVATE);
		if (fileSettings != null) {
			SharedPreferences.Editor editor = fileSettings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences fileSettings = context.getSharedPreferences("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager", MODE_PRIVATE);
		if (fileSettings != null) {
			if (fileSettings.contains("STATUS")) {
				status = PlaylistStatus.valueOf(fileSettings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (Audio476442_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * isBusy covers LOADING and EXPANDING, while isWorking covers SAVING and EXPANDING.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Audio476442_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isWorking(ContextWrapper context) {
		PlaylistStatus status = Audio476442_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static public String getActionPrefix() {
		return "com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 accepts the saved playlist
	 * whatever its age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(Audio476442_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio476442_PlaylistManager.class);
		loadIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);		// force it to be loaded fresh
		return loadIntent;
	}
}
