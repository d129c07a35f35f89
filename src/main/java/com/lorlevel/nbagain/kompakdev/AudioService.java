/*
 * Playback service that keeps at most one MediaPlayer at a time. Start commands, the player's
 * callbacks and the posted runnables all change its fields on the main thread, so none of its
 * state is locked. PLAY goes through playOrResume to play, which picks a data source and calls
 * prepareAsync. onPrepared starts the player if the state is still Preparing, and onCompletion
 * advances the playlist or stops. Failures go through onTrackFailed, which schedules
 * skipFailedTrack. setState mirrors each state into the playlist, broadcasts it, and starts or
 * stops the once-a-second position ticker.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;

/**
 * Plays the tracks of the playlist handed over with setPlaylist through a MediaPlayer. The screens
 * bind it (LocalBinder), drive it with the action intents below and follow it by the local
 * broadcasts it sends (STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED,
 * ERROR).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum State {
		Preparing, Stopped, Playing, Paused
	}

	private static final String TAG = "AudioService";
	private static final String PREFIX = "com.lorlevel.nbagain.kompakdev.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/** The error message stays this long before the next track is tried. */
	static final long ERROR_SKIP_DELAY_MILLIS = 2000L;
	/**
	 * Name under which AudioService looks up the registered cache map in AudioCacheService before
	 * playing a track.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** The running instance, for the static calls of the playlist managers. */
	private static AudioService instance;

	/** Failures in a row; skipping a failed track ends once it reaches the playlist's size. */
	public int errorCount;

	private final LocalBinder<AudioService> binder = new LocalBinder<AudioService>(this);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * True only between onPrepared and releasePlayer. Position, duration and seeking wait for it.
	 */
	private boolean prepared;
	/**
	 * Set only when the track plays from a URL, not from a cached file or an asset.
	 */
	private boolean streaming;
	private boolean pausedByUser;
	private State state = State.Stopped;
	private AudioItem currentItem;
	/**
	 * -1 until the first track plays. playOrResume compares it to tell whether a request is for
	 * the track already loaded.
	 */
	private int currentIndex = -1;
	private String nowPlayingText = "";
	/**
	 * Taken from each PLAY intent (0 when absent) and sent with every state broadcast.
	 */
	private int playerType;
	/** Set while the playlist named by a PLAY intent is being loaded. */
	private String pendingPlaylistId;
	/**
	 * Index to play once the pending playlist arrives; -1 when none is waiting.
	 */
	private int pendingIndex = -1;

	/**
	 * Reposts itself every second while Playing and stops on its own otherwise. setState removes
	 * it before posting again, so only one copy runs.
	 */
	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			if ((player != null) && (state == State.Playing)) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
				send(intent);
				mainHandler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Advances the same way as the Next action and plays the resulting track.
	 */
	private final Runnable skipFailedTrack = new Runnable() {
		@Override
		public void run() {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Static handle for onPlaylistLoaded and onPlaylistExpanded. onDestroy clears it only if
		// it still points at this service.
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// A different list is loaded only when both an id and a load intent arrive. Without a
			// load intent the current playlist plays whatever its id.
			if ((playlistId != null) && (loadIntent != null)
					&& ((playlist == null) || !playlistId.equals(playlist.id))) {
				// Another list: it plays once its manager has loaded it (onPlaylistLoaded).
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try {
					// Sending the intent makes the list's manager load it; it later calls
					// onPlaylistLoaded. If the intent was cancelled, the pending id is cleared so
					// nothing waits for it.
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "Playlist load intent cancelled", e);
					pendingPlaylistId = null;
				}
			} else {
				playOrResume(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pausedByUser = true;
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
			// The player is released before the service asks to stop.
			stopSelf();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: a killed service is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Pending runnables are removed so none runs against a released player after destruction.
		mainHandler.removeCallbacks(positionTicker);
		mainHandler.removeCallbacks(skipFailedTrack);
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** Called by a playlist manager (any thread) with the playlist it loaded. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		if (loaded == null) {
			return;
		}
		// Posting to the main thread keeps every change to the service's fields on the thread
		// where start commands and player callbacks run.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// Only the list this service is waiting for is taken, and the pending id is
				// cleared before playing. Stale or unrelated loads are ignored.
				if ((service != null) && (service.pendingPlaylistId != null)
						&& service.pendingPlaylistId.equals(loaded.id)) {
					int index = service.pendingIndex;
					service.pendingPlaylistId = null;
					service.pendingIndex = -1;
					service.setPlaylist(loaded);
					// A new list starts with no failures counted, so each of its tracks can be
					// tried.
					service.errorCount = 0;
					service.play(index);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager (any thread) when it has expanded the playlist: the service lets
	 * go of its older copy of that list, and the screen hands over the expanded one, which the
	 * service keeps if the screen's broadcast got there first.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		if (expanded == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// The service's own copy is dropped only when a different object with the same id
				// was expanded. Until a screen calls setPlaylist, PREVIOUS and NEXT do nothing and
				// getRepeatMode reports OFF.
				if ((service != null) && (service.playlist != null) && (service.playlist.id != null)
						&& service.playlist.id.equals(expanded.id) && (service.playlist != expanded)) {
					service.playlist = null;
				}
			}
		});
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPausedByUser(boolean pausedByUser) {
		this.pausedByUser = pausedByUser;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isStreaming() {
		return (player != null) && streaming;
	}

	/** True while a track is loaded: preparing, playing or paused. */
	public boolean hasTrack() {
		return player != null;
	}

	/** The track last loaded, null before the first. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** In milliseconds, -1 while unknown. */
	public int getPosition() {
		return ((player != null) && prepared) ? player.getCurrentPosition() : -1;
	}

	/** In milliseconds, -1 while unknown. */
	public int getDuration() {
		return ((player != null) && prepared) ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if ((player != null) && prepared) {
			player.seekTo(millis);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.PlaylistMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	/**
	 * A negative index means the playlist's current track (else the first). The track already
	 * loaded resumes if paused and goes on if playing; any other track starts.
	 */
	private void playOrResume(int index) {
		pausedByUser = false;
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// With no current track (getCurrentIndex gives -1) the first track, index 0, is
			// chosen.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Both the index and the item must match. A playlist that holds a different track at the
		// same index restarts from the beginning.
		if ((player != null) && (index == currentIndex)
				&& AudioItem.isSame(playlist.getItem(index), currentItem)) {
			// Playing or Preparing tracks are left alone. A paused track that is not yet prepared
			// goes back to Preparing, so onPrepared starts it.
			if (state == State.Paused) {
				if (prepared) {
					player.start();
					setState(State.Playing);
				} else {
					setState(State.Preparing);
				}
			}
			return;
		}
		play(index);
	}

	/** Starts the track at index from the start: cached file, bundled asset or remote URL. */
	private void play(int index) {
		// A pending skip after an error is cancelled, so it cannot override the track chosen now.
		mainHandler.removeCallbacks(skipFailedTrack);
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			return;
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released before the fields change and the new one is created, which
		// also stops its ticker and clears prepared and streaming.
		releasePlayer();
		currentItem = item;
		currentIndex = index;
		// Falls back to the URI when the title is empty, so the text is never blank for a track
		// with a URI.
		setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		setState(State.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Sources are tried in order: cached file, then bundled asset, then the URI itself.
			// Only the last one counts as streaming.
			String cachedPath = getCachedPath(item.uri);
			if (cachedPath != null) {
				player.setDataSource(cachedPath);
			} else if (item.isAsset()) {
				String folder = playlist.folder;
				// With folder "songs" and URI "a.mp3" the asset opened is "songs/a.mp3". With no
				// folder it is just "a.mp3".
				String assetPath = ((folder == null) || (folder.length() == 0)) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor afd = getAssets().openFd(assetPath);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// The player has taken the descriptor in setDataSource, so the asset
					// descriptor is closed here in every case.
					afd.close();
				}
			} else {
				player.setDataSource(item.uri);
				streaming = true;
			}
			// Preparation runs asynchronously. onPrepared or onError follows on the main thread.
			player.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "Cannot play " + item.uri, e);
			onTrackFailed();
		}
	}

	/** The cached file of uri when the audio cache holds one, else null. */
	private String getCachedPath(String uri) {
		AudioCacheMap map = AudioCacheService.findMap(CACHE_FILE);
		if ((map != null) && (uri != null) && map.isCached(uri)) {
			String path = map.getPath(uri);
			// The cached flag alone is not trusted. If the file is gone, the track is played from
			// its source instead.
			if ((path != null) && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void pause() {
		// Pausing while preparing only changes the state, and onPrepared then leaves the player
		// unstarted.
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		} else if (state == State.Preparing) {
			// Stays paused once prepared.
			setState(State.Paused);
		}
	}

	private void stop() {
		mainHandler.removeCallbacks(skipFailedTrack);
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		mainHandler.removeCallbacks(positionTicker);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Callbacks from a player that has already been released and replaced are ignored.
		if (mp != player) {
			return;
		}
		prepared = true;
		// Any successful preparation resets the failure count.
		errorCount = 0;
		if (state == State.Preparing) {
			player.start();
			setState(State.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// When next reports no further track, playback stops instead of looping.
		if ((playlist != null) && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " on " + currentItem.uri);
			onTrackFailed();
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Reports the current track as failed and, until every track has failed in a row, moves on to
	 * the next one after a pause that leaves the message readable.
	 */
	private void onTrackFailed() {
		// For a 3-track list, failures 1 and 2 schedule a skip. The third makes errorCount 3,
		// which is not below 3, so playback stays stopped.
		errorCount++;
		releasePlayer();
		setState(State.Stopped);
		String title = ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
		String message = "Unable to play " + title;
		// The message is stored without a NOW_PLAYING broadcast. Receivers get it through the
		// ERROR broadcast instead.
		nowPlayingText = message;
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		send(intent);
		if ((playlist != null) && (errorCount < playlist.size())) {
			mainHandler.postDelayed(skipFailedTrack, ERROR_SKIP_DELAY_MILLIS);
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// The playlist keeps a copy of the state, so holders of the playlist see it too.
			playlist.state = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
		// The ticker is removed on every state change and posted again only for Playing.
		mainHandler.removeCallbacks(positionTicker);
		if (newState == State.Playing) {
			mainHandler.post(positionTicker);
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		send(intent);
	}

	private void send(Intent intent) {
		// Every broadcast gets the DEFAULT category added before sending.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
