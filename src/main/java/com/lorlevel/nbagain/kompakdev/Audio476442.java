/*
 * Drives a screen that lists one fixed playlist of audio tracks and controls their playback
 * through a bound AudioService, while an AudioCacheService tracks downloaded copies. onCreate
 * either builds the playlist in memory from resource arrays or asks Audio476442_PlaylistManager to
 * load or expand a saved copy; the manager's broadcasts then replace the playlist field and hand
 * it to the service. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it. Service broadcasts update the title, seek bar, time labels and play/pause
 * buttons only while the service holds this same playlist. Context menu actions set ringtones
 * after a settings-then-storage permission chain, share text, show track info dialogs and drive
 * downloads.
 */
package com.lorlevel.nbagain.kompakdev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio476442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnRowSelectedListener, PlaylistAdapter.OnContextMenuListener {
	
	/**
	 * One helper shared by every instance; isParentReachable passes it this activity and a fixed
	 * key.
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	
	int appLabelRes = -1;
	private static boolean enabled = true;
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Tint for play/pause, prev/next, the title and both time labels. applyToolbarColors replaces
	 * it from the toolbar theme or a swatch, and the shuffle and repeat indicators reuse it for
	 * their active state.
	 */
	private int primaryColor = -536870913;
	/**
	 * Tint for the inactive shuffle and repeat indicators. applyToolbarColors first sets it equal
	 * to primaryColor, then derives it from the toolbar theme when one resolves.
	 */
	private int accentColor = -536870913;
	
	/**
	 * URI of the last live stream whose metadata fetch gave no result. showTrackInfo sets it on
	 * the handler thread, and onPrepareDialog reads it to skip fetching that stream again. It
	 * survives recreation through the saved state bundle.
	 */
	volatile String lastBadStatusUri;

	/**
	 * Last swatch other than -1 passed to onToolbarSwatchReady; it becomes the background of the
	 * music controls.
	 */
	private int swatchColor;

	/**
	 * One toast reused by showToast, so a new message replaces the shown text instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	/**
	 * Mirror of the text last given to setTrackTitle. Several branches compare it with the
	 * no-track string to decide whether a real title is showing, and it is saved across
	 * recreation.
	 */
	private String statusText;
	
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * The list shown in the recycler. It can be swapped for the service's instance in
	 * onServiceConnected or for a loaded or expanded list in PlaylistManagerReceiver, so code must
	 * reread the field rather than hold a local copy across callbacks.
	 */
	private Playlist playlist;
	
	/**
	 * Track info dialog state. showTrackInfo fills these fields, onPrepareDialog reads them, and
	 * onSaveInstanceState stores them all, so an open dialog reappears with the same text after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. Non-null means the progress dialog (id 3) is pending, and
	 * onCreate then treats the screen as restoring track info.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch for trackInfoItem; the progress dialog's cancel listener and onDestroy cancel
	 * it.
	 */
	ItemTask trackInfoTask;
	/**
	 * True while the info dialog (id 2) is open; its OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	
	/**
	 * refreshPlaybackUi looks this up again on every call and onStop clears it, so the receivers
	 * must check it for null before use.
	 */
	private SeekBar seekBar;

	// Audio playback service
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * serviceBound is set on connection; serviceBinding is set when bindService is requested and
	 * reset only in onStop. onStart binds only when both are false, so no second bind is issued
	 * while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	// Audio cache service
	private AudioCacheService cacheService;
	/**
	 * Set when the cache service connects. onStop unbinds the cache only then, whereas the player
	 * connection is also unbound while it is still binding.
	 */
	private boolean cacheBound;

	// For ringtone setting
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Feature switches for the context menu. Each one gates both adding the entry in
	 * onPopulateContextMenu and acting on it in onContextItemSelected; shareOptionEnabled governs
	 * the toolbar share item instead.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	// For playlist management
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the track types and files arrays allow expansion by the playlist manager. Such a
	 * list lives in a saved file that is loaded on create, reloaded in onRestart and saved in
	 * onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;

	// For blinking the current time while paused
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posted work runs on the main thread; the track info callbacks
	 * use it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	
	// Display rotation at creation
	private int lastRotation = -1;

	/**
	 * Reread from preferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	/**
	 * Track index to start once the service connects or the playlist view refreshes with a service
	 * present; -1 means none. Both places reset it to -1 after the first attempt, whether or not
	 * playback started.
	 */
	private int autoPlayIndex = -1;

	// For storage permission requests
	private int permissionRequestCode = -1;
	/**
	 * With permissionRequestCode above, the pending sound request (1 ringtone, 2 notification
	 * sound, 3 alarm) and its row index, kept while the settings screen and the permission dialogs
	 * are up; -1 in both means nothing is pending.
	 */
	private int permissionTrackIndex = -1;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * progressPending records a spinner requested before the refresh menu item existed;
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the refresh item stays in the menu at all. It and progressPending are saved
	 * across recreation.
	 */
	private boolean refreshPending;
	private CacheStatusNotifier cacheOperation;
	/**
	 * Cache sync started each time the cache service connects; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Each tick toggles the current time label between visible and invisible to mark paused
	 * playback; blinkOn holds the visibility the next tick applies. The Paused state starts it,
	 * and stopTitleBlink stops it and forces the label visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * On connection, adopts or seeds the service's playlist, then runs any pending auto-play.
	 * Adopting the service's instance first means the adapter and playTrackAt work on the very
	 * list object the service plays.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			
			// Runs before the playlist checks, so the controls show whatever the service is
			// already doing.
			refreshPlaybackUi();
			
			// Paused playback of this list starts the blinking time label, as a Paused state
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist()) {
				if ((audioService.getState() == AudioService.State.Paused) && (blinker != null)) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// A service with no tracks takes this screen's list with a zero error count and
				// the user-pause flag cleared.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setPausedByUser(false);
				} else {
					// Use the service's copy if it holds this playlist
					if (playlist.isSamePlaylist(currentPlaylist)) {
						// From here on, index and state changes made by the service show up in
						// this field and in the adapter.
						playlist = currentPlaylist;

						audioService.errorCount = 0;
						audioService.setPausedByUser(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				
				// Check if we are supposed to auto-play a specific track

				if (autoPlayIndex >= 0) {
					// An explicit index wins over the first-track request; both are cleared so a
					// later reconnect does not replay them.
					playTrackAt(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			
			// The indicators follow the stored preferences, not the service's playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection, loads the cache index and starts a CacheSyncTask that brings item statuses in
	 * line with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.ensureLoaded("Audio476442_cache.dat");
			// A new task per connection; keeping it in the field lets onStop cancel it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio476442.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The pending cache status notifier is dropped with the connection.
			cacheOperation = null;
		}
	};

	/**
	 * Listens for the ringtone service's result and error actions; neither leads to any work in
	 * this class.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing extra to do
			} else if ("com.lorlevel.nbagain.kompakdev.SetRingtoneService.ERROR".equals(action)) {
				// Nothing extra to do
			}
		}
	}

	/** Handles broadcasts from the AudioService. */

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Drops every broadcast unless the service's playlist is this screen's, so another
		 * screen's playback never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.lorlevel.nbagain.kompakdev.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.STATE");

				// valueOf throws for a null or unknown name, so the service must send a valid
				// State name in this extra.
				AudioService.State state = AudioService.State.valueOf(stateName);
				switch (state) {
				// Preparing shows the pause button and resets progress to 0:00 before a duration
				// is known.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayButtonsVisible(true);
					stopTitleBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Stopped resets progress, shows the play button and blanks the title unless it
				// shows the no-track placeholder, which is kept.
				case Stopped:
					// onStop may have cleared the field; looking it up again lets the reset reach
					// the view.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					setPlayButtonsVisible(false);
					stopTitleBlink();
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle("");
					}
					break;
				// refreshPlaybackUi reloads duration, position and title and starts the one-second
				// progress updater.
				case Playing:
					refreshPlaybackUi();
					setPlayButtonsVisible(true);
					stopTitleBlink();
					break;
				// Paused swaps to the play button and starts the blink; stopTitleBlink in the
				// other states ends it.
				case Paused:
					setPlayButtonsVisible(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}

				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lorlevel.nbagain.kompakdev.broadcast.POSITION_CHANGED".equals(action)) {
				// The position uses the same unit as the seek bar maximum, which refreshPlaybackUi
				// sets from the service duration. With no seek bar the label is not updated
				// either.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorlevel.nbagain.kompakdev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.lorlevel.nbagain.kompakdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track placeholder. Real text arriving while the
				// service is stopped is blanked, except when the title currently shows the
				// placeholder, in which case it replaces it.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				
				setTrackTitle(text);
				
			} else if ("com.lorlevel.nbagain.kompakdev.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing extra to do
			} else if ("com.lorlevel.nbagain.kompakdev.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
	 * playlist, keep the stored shuffle and repeat modes and pass the list to the service;
	 * NOT_LOADED falls back to expansion; an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares against the old list: true
				// when the service has no playlist or holds the one about to be replaced.
				boolean serviceIsPlayingCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				// Playlist loaded from an earlier save
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio476442_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// May move the new list's current index to the service's track before the
					// service receives it.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the adopted list, with the modes just applied, back through the
					// manager.
					savePlaylist();
				
					if (serviceIsPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					refreshPlaybackUi();
					if ((audioService != null) && isPlayingThisPlaylist()) {
						if ((audioService.getState() == AudioService.State.Paused)
								&& (blinker != null)) {
							blinker.start();
						}
					}
				}
			} else if ("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist is not saved in file yet, or the file contains errors,
				// so expand and save the playlist
				expandPlaylist();
			} else if ("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED but without saving, because expandPlaylist already asked
				// the manager to save after expanding.
				boolean serviceIsPlayingCurrentPlaylist = (audioService != null)
						&& ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist listOfExpandedItems = Audio476442_PlaylistManager.getCurrentPlaylist();
				if (listOfExpandedItems != null) {
					playlist = listOfExpandedItems;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsPlayingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}

				// Runs even when no playlist came back, so the spinner never keeps turning after
				// an expansion ends.
				stopRefreshAnimation();
			} else if ("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing needed
			} else if ("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status skips the switch; valueOf throws on an unknown name.
				String status = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					// Only an expansion error needs UI work, stopping the spinner that
					// expandPlaylist started; load and save errors change nothing here.
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Brings the cache status of the playlist's items in line with the cached
	 * files and the playback state.
	 */

	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by the cache connection before execute(); doInBackground reads this activity's
		 * playlist and both services through it.
		 */
		Audio476442 activity;

		/**
		 * Returns Boolean true when any status or cached flag changed, which tells onPostExecute
		 * to redraw. Both loops share the file checks; only the one run with a player service also
		 * compares each track with the service's current item.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;

			if ((activity.playlist != null) && (activity.cacheService != null)) {
				// With caching off, every cached flag is cleared on the next pass, because both
				// file checks below also require autoCache.
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean queueNext = CacheSettings.isDownloadEnabled();
				String uri;

				if (activity.audioService != null) {
					// podcastIsPlaying is true when the service holds this list; otherwise an
					// empty item is used as the current track.
					boolean podcastIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem currentTrack;
					if (podcastIsPlaying) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}

					int n = activity.playlist.size();

					for (int i = 0; i < n; i++) {
						// A cancel from onStop ends the pass between items; changes made so far
						// stay.
						if (isCancelled()) {
							break;
						}

						AudioItem item;
						CacheItem cacheItem;
						CacheItem.CacheStatus cacheStatus;
						boolean isPlaying;

						item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						} else {
							uri = item.uri;
						}

						isPlaying = item.isSameTrack(currentTrack);

						if (activity.cacheService.hasEntry(uri)) {
							cacheItem = activity.cacheService.getItem(uri);

							// If item is cached but cache file does not exist, mark it as not cached

							if (cacheItem.cached) {
								// Example: cached true, autoCache true, file missing, so the
								// cached flag is cleared and the pass reports a change.
								if (!(autoCache && activity.isCacheFilePresent(cacheItem.filePath))) {
									activity.cacheService.setCachedFlag(uri, false);
									cacheChanged = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A DOWNLOADED entry not yet flagged is flagged cached when its
								// file exists, or reset to NONE otherwise; either way the list is
								// redrawn.
								if (autoCache && activity.isCacheFilePresent(cacheItem.filePath)) {
									activity.cacheService.setCachedFlag(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								cacheChanged = true;
							}

							// If cache status is "queued", then download if a background
							// download is allowed
							// If cache status is "playing" or "streaming", then check if
							// the track is still playing

							cacheStatus = cacheItem.status;

							// A QUEUED track is downloaded only when background download is
							// allowed and the item is downloadable and not a live stream;
							// otherwise it stays queued for a later pass.
							if (queueNext && cacheStatus == CacheItem.CacheStatus.QUEUED) {
								if (item.isDownloadable() && !item.kind.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING)
									|| (cacheStatus == CacheItem.CacheStatus.STREAMING)) {
								// A PLAYING or STREAMING status is corrected to STOPPED unless
								// this track is the current item of a service holding this list.
								if (!podcastIsPlaying || !isPlaying) {
									// Track is not actually playing, so set status to "stopped"
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}
						}

						// If this track is the one in the service, update its status

						if (podcastIsPlaying && isPlaying) {
							// The service's live state overrides the stored status, even for
							// tracks without a cache entry: STREAMING or PLAYING while it plays,
							// PAUSED while paused; a stopped service leaves the status as set
							// above.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
								}
								cacheChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Need to check cache files only (they should not be playing or streaming)
					int n = activity.playlist.size();

					// Without a player service only the file checks run.
					for (int i = 0; i < n; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item;
						CacheItem cacheItem;

						item = activity.playlist.getItem(i);

						if (item == null) {
							continue;
						} else {
							uri = item.uri;
						}

						if (activity.cacheService.hasEntry(uri)) {
							cacheItem = activity.cacheService.getItem(uri);

							// If item is cached but cache file does not exist, mark it as not cached

							if (cacheItem.cached) {
								// A cached entry whose file is present is left untouched; continue
								// skips clearing its flag.
								if (autoCache && activity.isCacheFilePresent(cacheItem.filePath)) {
									continue;
								}

								activity.cacheService.setCachedFlag(uri, false);
								cacheChanged = true;
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (autoCache && activity.isCacheFilePresent(cacheItem.filePath)) {
									activity.cacheService.setCachedFlag(uri, true);
								} else {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; onPostExecute unboxes it.
			return cacheChanged;
		}

		/**
		 * Redraws only when the pass changed something and the recycler still exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean itemChanged = ((Boolean) result);
			if (isCancelled()) {
				return;
			}
			if (itemChanged && (activity.recycler != null)) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	
	public Audio476442() {
		
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio476442_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The base class calls this instead of taking a layout id; the layout must contain the
	 * recycler and the music_controls stub used in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Wires the controls, restores saved state, then loads, builds or waits for the playlist
	 * depending on whether the manager is busy and the list is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean restoringTrackInfo;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio476442_activity_title);

		// The controls bar comes from a stub; without the stub the buttons below are simply not
		// found and get no listener.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Fields may already be set; each view is looked up only when null and gets a listener
		// only if it exists.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}
		
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// No null check here, so the layout must include the recycler; later code calls
		// recycler.getAdapter() without checks too.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// Improve performance by setting to true, as changes in content
		// cannot change the layout size of the RecyclerView
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// -1 marks appLabelRes as unset. It is filled once here and later supplies the share label.
		if (appLabelRes == -1) {
			appLabelRes = ColorUtils.getLabelRes(this);
		}
		
		// A saved trackInfoItem means a fetch was in progress, which counts as restoring track
		// info even when the info dialog itself was closed.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Key names are used exactly as onSaveInstanceState writes them; both sides must
			// change together.
			lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Shows the saved title before the service reconnects, so the bar is not blank in
			// between.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// AutoPlayTrack is the track index to start once the service and the playlist are both
		// ready. -1 means none. A recreated screen keeps what plays.
		Intent startingIntent = getIntent();
		if (startingIntent != null && savedInstanceState == null) {
			// Check if an item needs to be auto-played
			autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
		}

		// Cleared on every creation, recreated or not.
		autoPlayPending = false;

		/* Load or build the playlist unless the playlist manager is busy with it */
		if (!Audio476442_PlaylistManager.isBusy(this)) {
			// Expandability depends on the track types and files arrays; the other branch builds
			// the list in memory from the same arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio476442_track_types, R.array.Audio476442_track_files);
			if (playlistExpandable) {
				// An expandable list keeps the refresh item, which re-expands it.
				refreshPending = true;
				// Accepts a saved playlist up to one day old. While track info is being restored,
				// a max age of 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A static list needs no manager: it is built with the stored modes and this class
				// name as id and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio476442/playlist_906817_653135_476442";
				
				builder.addTracks(this, R.array.Audio476442_track_files,
						R.array.Audio476442_track_titles, R.array.Audio476442_track_descriptions,
						R.array.Audio476442_track_types);
				builder.placement = Playlist.Placement.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = this.getClass().getName();

				playlist = builder.build();
				
				refreshPlaylistView();
			}
		} else {
			// Playlist is expanding so show a refresh indicator
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; a recreated screen keeps the restored
				// values.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio476442_track_types, R.array.Audio476442_track_files);
				refreshPending = playlistExpandable;
			}
			
			// The spinner shows only while the manager expands, not while it loads or saves.
			if (Audio476442_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		/* Enable volume control */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Recorded once at creation; -1 remains when no display is returned.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Apply the toolbar colors to the music controls
		applyToolbarColors(-1);
	}
	
	/**
	 * Sets primaryColor from the swatch, or from the toolbar theme when the swatch is -1; with no
	 * theme resolved primary keeps its previous value. accentColor is then derived from the theme
	 * and primary, or equals primary. Finally each control that exists is tinted.
	 */
	private void applyToolbarColors(int swatch) {
		// Figure out what the primary text color should be
		
		if (swatch == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, themeId));
			}
		} else {
			primaryColor = swatch;
		}
		// Default accent when no theme resolves below.
		accentColor = primaryColor;

		// Figure out what the accent color should be
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the accent tint; updateShuffleIndicator and
		// updateRepeatIndicator switch them to primary when active.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * The swatch only recolors the controls background. Text and icon tints follow appBarColor,
	 * which becomes the swatch argument of applyToolbarColors, so an appBarColor of -1 restores
	 * the theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int appBarColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		applyToolbarColors(appBarColor);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Binds both services once per start and registers the local receivers, so every broadcast
	 * listener is live only between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerMode(this);
		
		/* Bind to the AudioService */

		if (!serviceBound && !serviceBinding) {
			// Set before binding, so a repeated onStart or a playTrackAt in between does not bind
			// again.
			serviceBinding = true;
			
			// BIND_AUTO_CREATE creates the service if needed; player type 0 matches the value the
			// play button and the download-and-play action send.
			Intent startNow = new Intent("com.lorlevel.nbagain.kompakdev.audio.action.START", null,
					this, AudioService.class);
			startNow.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYER_TYPE", 0);
			bindService(startNow, playerConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound under the same guard, so at most once per start.
			bindService(new Intent("com.lorlevel.nbagain.kompakdev.AudioCache.action.START", null,
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		/* Register local (same process) broadcast receivers */

		if (audioServiceReceiver == null) {
			// Each receiver is created and registered only when its field is null; onStop
			// unregisters and nulls it, so each start registers it exactly once.
			IntentFilter audioFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lorlevel.nbagain.kompakdev.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		// With no service yet this shows the no-track state; onServiceConnected refreshes again on
		// connection.
		refreshPlaybackUi();
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists reload on return. An EXPANDED status starts a new expansion;
		// SAVED reloads the file if it is under one day old.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio476442_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and current track every time the screen leaves the
		// foreground.
		savePlaybackState();

		// onRetainCustomNonConfigurationInstance, which follows onPause on a configuration change,
		// sets it again.
		retainingConfig = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already working, so a save never
		// overlaps a load or expansion.
		if (playlistExpandable) {
			if (!Audio476442_PlaylistManager.isWorking(this)) {
				savePlaylist();
			}
		}

		// Cancelled before the services are released; its loops stop at the next isCancelled
		// check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when connected or still connecting. Playback is started with startService, so the
		// service can outlive the binding.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// With cacheService null, the download and delete actions send intents to the cache
			// service instead of calling it.
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next setTrackTitle and refreshPlaybackUi look the views up again.
		titleView = null;
		seekBar = null;
		
		// Also drops any pending spinner request.
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
		// Nothing to do when the user leaves the activity
	}

	@Override
	protected void onDestroy() {
		// Cancels a running info fetch and forgets its item; audioService was already unbound in
		// onStop and is only dropped here.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved only while a fetch is pending, so onCreate knows to restore track info.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStatusUri);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise nothing is
		// stored and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Seeds the manager with a playlist carrying this screen's path, modes and id but no tracks,
	 * then starts the manager's expand action with the resource arrays. The result returns as a
	 * PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio476442_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio476442/playlist_906817_653135_476442";
		builder.placement = Playlist.Placement.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		
		// Set before startService so the manager finds this list when it handles the intent.
		Audio476442_PlaylistManager.setCurrentPlaylist(builder.build());
						
		expandIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio476442_track_files);
		expandIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio476442_track_titles);
		expandIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio476442_track_descriptions);
		expandIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio476442_track_types);
		expandIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", "Audio476442_playlist.json");
		// The manager writes the file itself, which is why the EXPANDED handler does not save.
		expandIntent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Before the menu exists this only sets progressPending.
		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll position, then, when a playlist
	 * and service are both present, runs any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recycler == null) {
			return;
		}
		
		// Check that the adapter hasn't already been set
		if (recycler.getAdapter() == null) {
			// The activity serves as context and as both row listeners.
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476442));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the previous list position of the RecyclerView
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex comes from savePlaybackState, the first fully visible row; 0 when none was
			// saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			// Auto-play starts when the service is stopped, or paused on another playlist; a
			// playing service, or one paused on this list, is left alone.
			if (autoPlayIndex >= 0) {
				
				// Start playback for this playlist
				// if the service is not playing a different playlist

				boolean podcastIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrackAt(autoPlayIndex);
				} else if (audioService.isPaused()) {
					if (!podcastIsPlaying) {
						playTrackAt(autoPlayIndex);
					}
				}
				// Consumed even when nothing started, so onServiceConnected will not fire it
				// later.
				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				
				// Start auto-playback of the first track for this playlist
				// if the service is not playing a different playlist
				
				boolean podcastIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrackAt(0);
				} else if (audioService.isPaused()) {
					if (!podcastIsPlaying) {
						playTrackAt(0);
					}
				}

			} else {
				// Nothing pending, so the reset below is skipped.
				return;
			}
			
			autoPlayPending = false;
		}
	}
	
	/** Handles the item selected by a click. */
	@Override
	public final void onRowSelected(int index) {
		// Negative indexes are dropped before playTrackAt.
		if (index < 0) {
			return;
		}

		playTrackAt(index);
	}

	/**
	 * Moves the playlist cursor, hands the list to the service and sends its play action with the
	 * index. Nothing is sent when the adapter has no item there or the service is missing,
	 * although the cursor has already moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so the adapter must hold the same list as playlist for
		// the index to match.
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		if (audioService != null) {
			
			// Start playback from the AudioService
			
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setPausedByUser(false);

			// The action name comes from the service; startService keeps it running after the
			// binding ends.
			Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			actionIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TRACK_INDEX", index);
			startService(actionIntent);
			
			// With titleView null, refreshPlaybackUi rewrites the title from the service's
			// now-playing text.
			titleView = null;
			
			// Without a connection the same intent is bound again, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(actionIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Holds the shuffle and repeat modes, separate from getPreferences, which holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lorlevel.nbagain.kompakdev.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and this playlist, updates the indicator and stores it under
	 * REPEAT_MODE. A null or empty message keeps it silent, as the menu does; the repeat button
	 * passes one to toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode right after reads the new value.
				editor.commit();
			}
		}
		
		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Sets the mode on both this list and the service's. Turning shuffle on always reshuffles this
	 * list, but the service's only when it is missing or isSameTracks says it differs from this
	 * one. The mode is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.reshuffle();
			}
		}

		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				servicePlaylist.shuffleMode = shuffleMode;

				if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
					// Reshuffle unless it already has the same order as this playlist
					if ((playlist == null) || !servicePlaylist.isSameTracks(playlist)) {
						servicePlaylist.reshuffle();
					}
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws on an unknown stored name. The
	 * playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode shuffleMode = null;
		
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Stores, in this activity's own preferences, the first fully visible row, mapping the layout
	 * manager's -1 for none to 0, and with a playlist its state name and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}

		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		
		/* Save playback state */
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);

				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the toolbar with its icon, or removed.
		if (shareOptionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
				
		// The refresh item exists only when refreshPending. A spinner asked for before the menu
		// existed starts now; otherwise refreshItem stays null and later spinner calls only set
		// progressPending.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens: SHUFFLE
	 * maps to shuffle_mode_on, and an unmatched repeat mode to repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				
				int itemResId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = subMenu.findItem(itemResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				int itemResId;
				switch (repeatMode) {
				case OFF: itemResId = R.id.repeat_mode_off; break;
				case ONE_TRACK: itemResId = R.id.repeat_mode_single; break;
				case ALL_TRACKS: itemResId = R.id.repeat_mode_all; break;
				default: itemResId = R.id.repeat_mode_off; break;
				}
				
				MenuItem item = subMenu.findItem(itemResId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		// The list position is saved first so refreshPlaylistView can scroll back to it after
		// expansion replaces the adapter's list.
		case R.id.refresh:
			
			// Reload the playlist from the playlist manager
			
			savePlaybackState();

			handled = true;
			expandPlaylist();
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Repeat choices need a playlist; without one they stay unhandled and reach the base
		// class.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		// Shuffle choices work without a playlist but leave handled false, so the base class also
		// receives them.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.share:
			handled = true;
			String msg = "";

			// The share text prefers the service's now-playing text plus a web URI, then this
			// list's current item, then the label for appLabelRes. Text equal to the no-track
			// placeholder is not shared.
			if ((audioService != null) && (audioService.hasTrack())) {
				// Example: now-playing text present and a web URL item give the listening_to
				// string with that text, a space, then the item's URI; text equal to the
				// placeholder leaves only the URI.
				String text = audioService.getNowPlayingText();
				if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, text);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				
				if ((currentItem != null) && currentItem.isWebUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				msg = buildShareText(playlist.getCurrentItem());
			}

			if (msg.length() == 0) {
				msg = getString(R.string.listening_to, ColorUtils.getLabel(this, appLabelRes));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(sendIntent);
			break;
		default: 
			break;
		}

		if (handled) {
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The gate used throughout: a service, a playlist, and the service's playlist the same one by
	 * isSamePlaylist. Playback state is not checked, so a stopped service holding this list still
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Each entry carries the row index as item id and its action as group id: 6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share. onContextItemSelected decodes them the same way.
	 */
	@Override
	public final void onPopulateContextMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}

		if (playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				// Shown only on a device with a phone, matching the ringtone check in
				// setRingtoneOrSound.
				if (isPhone()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
			}

			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 carries no row index, so the base class handles it.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem infoItem = playlist.getItem(index);
				if (infoItem != null) {
					trackInfoItem = infoItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		// Sound actions need the write-settings grant before storage; requestSettingsPermission
		// comes back to requestStoragePermission through onActivityResult with code 50.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(1, index);
				} else {
					requestSettingsPermission(1, index);
				}
			}
			break;
		case 2:
			if (notificationSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(2, index);
				} else {
					requestSettingsPermission(2, index);
				}
			}
			break;
		case 3:
			if (alarmSoundEnabled) {
				if (canWriteSettings()) {
					requestStoragePermission(3, index);
				} else {
					requestSettingsPermission(3, index);
				}
			}
			break;
		// Shares one row's text from buildShareText, with the app label as fallback; a missing
		// playlist or item shows an error toast instead.
		case 4:
			if (shareEnabled) {
				Intent sendIntent = null;
				
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(index);
					if (playlistItem != null) {
						String msg = buildShareText(playlistItem);

						if (msg.length() == 0) {
							msg = getString(R.string.listening_to,
									ColorUtils.getLabel(this, appLabelRes));
						}
					
						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		// Download then play: a PendingIntent to the service's play action carries the index,
		// playlist id, the manager's action prefix and a nested PendingIntent that reloads the
		// saved playlist file, and goes to the cache service to fire after the download.
		case 11:
			// Download the track and play it once downloaded
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if ((playlistItem != null) && playlistItem.isDownloadable()
						&& !playlistItem.kind.isLiveStream()) {
					// Distinct request codes keep the two PendingIntents from matching each other
					// or earlier ones, since equal intents with equal codes share one
					// PendingIntent.
					int actionId = UniqueIds.next();
					String itemTitle = playlistItem.title;

					Intent startPlayIntent = new Intent("com.lorlevel.nbagain.kompakdev.audio.action.PLAY",
							null, this, AudioService.class);
					startPlayIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TRACK_INDEX", index);
					startPlayIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYER_TYPE", 0);
					startPlayIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYLIST_ID", playlist.id);
					startPlayIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYLIST_MANAGER_PREFIX",
							Audio476442_PlaylistManager.getActionPrefix());
					if ((itemTitle != null) && !itemTitle.isEmpty()) {
						startPlayIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TITLE", itemTitle);
					}
					Intent startLoadIntent = Audio476442_PlaylistManager.buildLoadIntent(this, "Audio476442_playlist.json");
					startPlayIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, UniqueIds.next(), startLoadIntent, 0));

					PendingIntent resultIntent = PendingIntent.getService(this, actionId, startPlayIntent, 0);
					if (resultIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes out as a DOWNLOAD intent with the autoplay intent attached.
						if (cacheService != null) {
							cacheService.startDownload(playlistItem.uri, false, true, resultIntent);
						} else {
							Intent downloadIntent = new Intent("com.lorlevel.nbagain.kompakdev.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", playlistItem.uri);
							downloadIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY_INTENT", resultIntent);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// Download only; live streams and non-downloadable items are skipped without a message.
		case 12:
			// Download the track without playing it
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if ((playlistItem != null) && playlistItem.isDownloadable()
						&& !playlistItem.kind.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(playlistItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.lorlevel.nbagain.kompakdev.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", playlistItem.uri);
						downloadIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		// Cancelling needs the bound cache service; unbound, nothing happens.
		case 13:
			if ((playlist != null) && (cacheService != null)) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					cacheService.cancelDownload(playlistItem.uri);
				}
			}
			break;
		// Groups 14 and 15 both start the chosen row.
		case 14:
			playTrackAt(index);
			break;
		case 15:
			playTrackAt(index);
			break;
		// Pause and stop act only when the row is the current track of the list the service holds;
		// the error count and user-pause flag are reset first.
		case 16:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.errorCount = 0;
				audioService.setPausedByUser(false);

				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if ((audioService != null) && (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.errorCount = 0;
				audioService.setPausedByUser(false);

				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		// Restart from zero: the service's current track seeks to 0; any other track only has its
		// stored cache progress set to 0. The list redraws when either happened.
		case 18:
			if ((audioService != null) && (playlist != null)) {
				boolean needsToBeUpdated = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					// This item is currently loaded in the AudioService so move
					// it to the beginning of the track
					audioService.errorCount = 0;
					audioService.setPausedByUser(false);
					audioService.seekTo(0);

					if (cacheService != null) {
						cacheService.updateProgress(playlist.getTrackUri(index), 0);
					}
					
					needsToBeUpdated = true;
				} else if (cacheService != null) {
					cacheService.updateProgress(playlist.getTrackUri(index), 0);
					needsToBeUpdated = true;
				}

				if (needsToBeUpdated) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file directly, or through a DELETE intent when the cache service is
		// unbound.
		case 19:
			if (playlist != null) {
				AudioItem playlistItem = playlist.getItem(index);
				if (playlistItem != null) {
					if (cacheService != null) {
						cacheService.deleteFile(playlistItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.lorlevel.nbagain.kompakdev.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI", playlistItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/* Asks for storage permission if needed, then sets the ringtone or sound. */

	private void requestStoragePermission(int requestCode, int index) {

		// Remember the request so it can be completed after the user's choice
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		// Does the app already have the "write external storage" permission?
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// No permission! So, should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Rationale path: OK requests the permission under the stored code; Cancel or any
				// other button clears the pending request.
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio476442.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				showPermissionDialog(message, listener, cancelListener);
			} else {
				// No explanation needed; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);

				// The result is handled by onRequestPermissionsResult()
			}
		} else {
			// No need to request permission
			switch (requestCode) {
			// Codes 1, 2 and 3 map to the ringtone, notification and alarm types used throughout
			// this flow.
			case 1: setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2: setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3: setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM); break;
			default: break;
			}

			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by its which argument; the cancel
	 * listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String rationale,
			DialogInterface.OnClickListener primaryListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, primaryListener)
				.setNegativeButton(android.R.string.cancel, primaryListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Acts with the stored track index, not data from the result; an empty result array does
	 * nothing. The pending request is cleared whatever the outcome, also for codes passed to the
	 * base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: // Ringtone
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2: // Notification sound
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3: // Alarm sound
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Shows a rationale; OK opens the system write-settings screen for this package with request
	 * code 50, and onActivityResult resumes with the stored code and index.
	 */
	private void requestSettingsPermission(int requestCode, int index) {

		// Remember the request so it can be completed after the user's choice
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lorlevel.nbagain.kompakdev"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showPermissionDialog(message, listener, cancelListener);
		
	}

	/**
	 * Before Android M there is no runtime write-settings grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/** Entry points of the track info callbacks (TrackMetadataListener, TrackInfoListener, TrackInfoFallbackTask). */
	static void handleTrackMetadata(Audio476442 audio, AudioItem item, LoadResult result) {
		audio.showTrackInfo(item, result);
	}

	static void clearTrackInfoTask(Audio476442 audio) {
		audio.trackInfoTask = null;
	}

	static void clearTrackInfoItem(Audio476442 audio) {
		audio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Audio476442 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Receives a fetch result, or LoadResult.empty() on failure. The fetch state is cleared at
	 * once and the dialog work is posted to the handler, so it runs on the main thread after the
	 * callback returns.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removed rather than dismissed, so onCreateDialog builds a new progress
					// dialog next time.
					removeDialog(3);

					// No result: only the item title, and an empty status block that
					// onPrepareDialog hides.
					if (result == null || result == LoadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String br = System.getProperty("line.separator");

						// Example: item title A and song title B give A, two line separators, then
						// B; an empty song title leaves A alone.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + br + br + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						
						// Status block lines: online or offline by streamStatus being nonzero,
						// current and unique listeners, peak, maximum and bitrate, joined by the
						// line separator.
						trackInfoShoutcast = getString((result.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ br
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ br
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ br
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ br
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					
					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// A new result opens at the top; only a recreated dialog restores a saved
					// offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog triggers onPrepareDialog, which reads the fields set above, so
					// they must be assigned first.
					showDialog(2);

					// A live stream that gave no status is remembered, so later requests skip it.
					if (item.kind.isLiveStream() && (result == null || result == LoadResult.empty())
							&& isNewStatusText(item.uri))
						lastBadStatusUri = item.uri;
				}
			});
		}
	}

	/**
	 * True when there is a URI and it differs from lastBadStatusUri.
	 */
	private boolean isNewStatusText(String metadataUri) {
		return (metadataUri != null) && (!metadataUri.equals(lastBadStatusUri));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		// The inflated view is kept in trackInfoView for onPrepareDialog and for saving the scroll
		// offset; OK and cancel both end showingTrackInfo.
		case 2: 
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		// Indeterminate progress during a fetch; cancelling it stops the task and removes the
		// dialog, but only while a task exists.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						
						trackInfoItem = null;
						
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Fills each section from the track info fields; a null or empty field hides that
			// section's heading, divider and text.
			if (showingTrackInfo && (trackInfoView != null)) {
				// Populate title
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the no-title string instead of hiding the section.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
						textView.setText(getString(R.string.track_has_no_title));
					} else {
						textView.setText(trackInfoTitle);
					}
				}

				// Populate artist
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);						
					}
					if (textView != null) {	
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);						
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);						
					}
					if (textView != null) {	
						textView.setVisibility(View.GONE);						
					}
				}

				// Populate album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);						
					}
					if (textView != null) {	
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);						
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);						
					}
					if (textView != null) {	
						textView.setVisibility(View.GONE);						
					}
				}

				// Populate year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);						
					}
					if (textView != null) {	
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);						
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);						
					}
					if (textView != null) {	
						textView.setVisibility(View.GONE);						
					}
				}

				// Populate Shoutcast info, if any
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);						
					}
					if (textView != null) {	
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);						
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);						
					}
					if (textView != null) {	
						textView.setVisibility(View.GONE);						
					}
				}

				// Populate description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);						
					}
					if (textView != null) {	
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout, once the text height
							// makes the offset reachable.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Only a description restores the scroll position, and only when its text
						// view exists.
						return;
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);						
					}
					if (textView != null) {	
						textView.setVisibility(View.GONE);						
					}
				}
				
				return;
			} else {
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch. With no item the dialog removes itself through a posted
			// call rather than inside prepare.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				return;
			}

			// Live streams fetch stream metadata. A URI equal to lastBadStatusUri skips the fetch
			// and shows only the title.
			if (item.kind.isLiveStream()) {
				if (!isNewStatusText(item.uri)) {
					// A skipped stream still gets the dialog, showing only title and description.
					showTrackInfo(item, LoadResult.empty());
					return;
				}

				this.trackInfoItem = item;
				TrackMetadataListener callback = new TrackMetadataListener(this, item);
				MetadataTask task = new MetadataTask(callback);
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
			} else {
				this.trackInfoItem = item;
				TrackInfoListener callback = new TrackInfoListener(this, item);
				// Assets open through AssetManager, under the playlist folder when one is set:
				// folder f and uri a.mp3 open f/a.mp3.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
					trackInfoTask = task;
					try {
						String trackUri = item.uri;

						// Needs playlist non-null; the dialog is opened from a row of it.
						String playlistFolder = playlist.folder;
						if ((playlistFolder != null) && !"".equals(playlistFolder)) {
							trackUri = playlistFolder + "/" + trackUri;
						}

						AssetFileDescriptor assetFd = getAssets().openFd(trackUri);
						task.execute(new AssetFileDescriptor[] { assetFd });
					} catch (IOException exception) {
						// Error getting the asset
						exception.printStackTrace();
						
						// An unreadable asset falls back to the title-only dialog, posted so it
						// runs after prepare returns.
						trackInfoTask = null;
						trackInfoItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(item, LoadResult.empty());
								}
							});
						}
					}
				} else {
					// Other tracks are fetched by URI.
					FetchTrackInfoTask task = new FetchTrackInfoTask(callback);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen: with the grant the stored request continues
	 * to the storage step, without it the request is dropped. Every code, 50 included, then
	 * reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
					requestStoragePermission(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE counts as
	 * none.
	 */
	private boolean isPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, not a live stream and,
	 * for ringtones, a phone, toasting the first failure. It then passes item, folder and type to
	 * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneOrSound(int index, int type) {
		String msg;
		
		// Is external storage supported and available?
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.kind.isLiveStream()) {
			msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		// A ringtone can only be set on a device with a phone

		if (!isPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		ringtoneIntent.putExtra("com.lorlevel.nbagain.kompakdev.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.lorlevel.nbagain.kompakdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_TYPE", type);

		startService(ringtoneIntent);
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other throws.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Builds the title with the non-empty parts of artist, album and year in brackets, appends the
	 * URI for web items, and wraps it in listening_to. Example: title T, album B, year Y give T
	 * (B, Y). Without a title the URI alone is used, without the web check; a null item gives an
	 * empty title.
	 */
	private String buildShareText(AudioItem item) {
		String trackTitle = "";

		if (item != null) {
			String itemTitle = item.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				trackTitle = itemTitle;

				String trackArtist = item.artist;

				String trackAlbum = item.album;

				String trackYear = item.year;
				boolean hasArtist = (trackArtist != null)
						&& (trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null)
						&& (trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null)
						&& (trackYear.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					String detail = trackTitle + " (";
					if (hasArtist) {
						detail += trackArtist;
						if (hasAlbum) {
							detail += ", " + trackAlbum;
						}
						if (hasYear) {
							detail += ", " + trackYear;
						}
					} else if (hasAlbum) {
						detail += trackAlbum;
						if (hasYear) {
							detail += ", " + trackYear;
						}
					} else if (hasYear) {
						detail += trackYear;
					}
					detail += ")";
					trackTitle = detail;
				}

				if (item.isWebUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				itemTitle = item.uri;
				if ((itemTitle != null) && (itemTitle.length() > 0)) {
					trackTitle = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service and plays its current index, or index 0 with
			// no playlist.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYER_TYPE", 0);
				startService(playIntent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the service when it holds this list; otherwise only the
			// cursor moves and the list redraws, with no playback started.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each with a toast.
			if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Replaces the refresh item's view with a ProgressBar when the item exists; otherwise records
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
			progressPending = false;
			return;
		}
		// Start the animation once the menu item exists
		progressPending = true;
	}

	/**
	 * Clearing the action view brings back the item's own icon; any pending request is dropped
	 * too.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/** Makes the service's playlist follow the given one. */

	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds another instance of the same playlist, aligns the new list's
		// current index with the service's track first. Example: the service's index 3 no longer
		// matches its current item, so that item is searched in the new list by item, then by URI,
		// and a valid result becomes the current index.
		if ((audioService == null) || (newPlaylist == null)) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.logState();

			// A service holding a different playlist returns early and keeps its own; otherwise
			// the new list always ends up in the service, with the service's play state copied in.
			if (!servicePlaylist.isSameInstance(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					// Service is not playing this playlist
					return;
				}

				// Service may be about to play this list so update it
				int indexToPlay = servicePlaylist.getCurrentIndex();
				if ((indexToPlay == -1)
						|| !AudioItem.isSame(servicePlaylist.getItem(indexToPlay), audioService.getCurrentItem())) {

					// The current track is no longer actually the
					// current track in the service

					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						indexToPlay = newPlaylist.indexOf(item);
						if (indexToPlay == -1) {
							indexToPlay = newPlaylist.indexOfUri(item.uri);
						}
					} else {
						indexToPlay = -1;
					}
				}
				if (newPlaylist.isValidIndex(indexToPlay)) {
					newPlaylist.setCurrentIndex(indexToPlay);
				}
			}

			// Update state of the playing track (play, paused, stopped)
			newPlaylist.state = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	/**
	 * False for a null or empty name or without a cache service; otherwise tests the file at the
	 * path the service maps the name to.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}
	
	/** Called when the UI needs to be updated. */
	
	private void refreshPlaybackUi() {
		// Looked up on every call since onStop clears the field; without a seek bar nothing else
		// is updated.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		
		// Not playing this list: everything resets to the no-track state, including the blink.
		if ((audioService == null) || !isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// The title is rewritten only when the view was dropped, nothing was set or the
			// placeholder shows; otherwise a newer broadcast title is kept.
			if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
				// Set title for track
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			// -1 from the service means no position yet.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int total = audioService.getDuration();
			if (total != -1) {
				setTotalTimeText(TimeFormatter.format(total));
			} else {
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// Starts the one-second progress loop, which reposts itself while playing.
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		} else {
			seekBar.setProgress(0);
		}

		// A new listener per refresh. Only user drags seek, and only on this list; the time label
		// follows the drag either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser && (audioService != null)) {
					if (isPlayingThisPlaylist()) {
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar arg0) {
			}
		});

		// The pause button shows while playing; setPlayButtonsVisible also requires this list.
		setPlayButtonsVisible(audioService.isPlaying());
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAge milliseconds; the
	 * answer is a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.action.LOAD", null, this, Audio476442_PlaylistManager.class);
		intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", "Audio476442_playlist.json");
		intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Publishes this playlist through the manager's static slot before starting the save, which
	 * writes the same file loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.Audio476442.PlaylistManager.action.SAVE", null, this, Audio476442_PlaylistManager.class);
		intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", "Audio476442_playlist.json");
		Audio476442_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Repeats one second apart on the seek bar's queue while the service plays; it stops
	 * rescheduling once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * visible means playing: the pause button shows and play hides. A service holding another list
	 * always shows the play button.
	 */
	private void setPlayButtonsVisible(boolean visible) {
		visible = visible && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL, like any unmatched value, resets the shuffle icon with the accent tint; SHUFFLE
	 * keeps the current icon and switches to the primary tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
		// Update icons in UI to reflect new shuffle mode
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: 
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default: 
				indicatorShuffle.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF shows the repeat icon with the accent tint, ONE_TRACK the repeat-one icon with primary,
	 * ALL_TRACKS the repeat icon with primary; in that case the last setColorFilter call decides
	 * the tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Update icons in UI to reflect new repeat setting
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF: 
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS: 
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default: 
				indicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Empty messages are dropped; the shared toast takes the new text and shows again.
	 */
	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * The view is looked up on first use and cached; a missing view makes the call do nothing.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Same lazy lookup; this view is also the one the blinker toggles.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText changes even without a title view, so saved state and the placeholder comparisons
	 * stay current.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Nothing happens until the time view has been looked up; otherwise the blinker stops and the
	 * label is forced visible, since the last tick may have hidden it.
	 */
	private void stopTitleBlink() {
		if ((blinker == null) || (currentTimeView == null)) {
			return;
		}
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
