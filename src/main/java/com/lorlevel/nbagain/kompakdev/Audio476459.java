/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of player controls, and drives
 * playback through a bound AudioService and per-track download state through a bound
 * AudioCacheService. A playlist either is built at once from resource arrays or, when expandable,
 * is loaded, expanded and saved by Audio476459_PlaylistManager, which hands the result over
 * through a static slot and announces it with local broadcasts that PlaylistManagerReceiver
 * applies. onStart binds both services and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters, so the connection callbacks and receivers only run between those two
 * calls. The playlist, audioService and the pending-request fields are shared by the lifecycle
 * methods, the menus, the dialogs and the receivers. Repeat and shuffle modes live in a named
 * preferences file, and ringtone, track-info and sharing actions come from each row's context
 * menu.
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
import android.content.res.Resources;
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

/**
 * Audio activity.
 */
public class Audio476459 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnRowSelectedListener, PlaylistAdapter.OnContextMenuListener {
  // Static fields
  private static boolean defaultEnabled = true;
  /**
   * One helper is shared by every instance, since the field is static; in this class it only
   * answers isParentReachable.
   */
  private static ActivityHelper activityHelper = new ActivityHelper();
  /**
   * Swatch colour from onToolbarSwatchReady, painted onto the inflated music_controls bar; it
   * keeps its default until a swatch other than -1 arrives.
   */
  private int toolbarBackgroundColor;

  // Member fields
  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper whether the parent screen can be reached, passing the fixed key
    // "material".
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources r = getResources();
    // Parent screens are named by the activity_000_classes string array rather than by code, so
    // changing them means editing that resource.
    return r.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio476459_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    // onCreate looks up the recycler, the music_controls stub and the control buttons in this
    // layout, and calls setHasFixedSize on the recycler without a null check, so audio_main must
    // contain a RecyclerView with id recycler.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Taken in onCreate and used by onStart and onStop to register and unregister the three
   * receivers, so broadcasts stay inside this app process.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Assigned in onCreate and read without null checks by playTrack, onClick, syncPlayerUi and the
   * receivers, so those must not run before onCreate.
   */
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 until onCreate sets the resource id of the app label.
   */
  int appLabelRes = -1;
  /**
   * Last text passed to setTrackTitle, saved under "StatusText"; syncPlayerUi and the Stopped
   * handling compare it with the no_track string to decide whether the title must be replaced.
   */
  private String statusText;
  /**
   * When pendingAutoPlay is true, the next service connection or playlist refresh plays track 0
   * and clears it; retainingInstance is set while a configuration change is being retained and
   * cleared in onPause.
   */
  private boolean pendingAutoPlay, retainingInstance;
  /**
   * Found only when needRefreshAction keeps the refresh entry in the menu; showRefreshing puts a
   * ProgressBar into it as an action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Started each time the cache service connects and cancelled in onStop, so at most one
   * reconciliation runs per start/stop cycle.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * The playlist this screen shows; it can be replaced by the service's copy on connection or by
   * the manager's copy on a load or expand broadcast, so never hold on to an old reference.
   */
  private Playlist playlist;
  /**
   * Read from the binder on connection and kept until onDestroy, so between onStop and the next
   * connection it still points at the last service instance.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * startProgressWhenReady records a spinner request made before the refresh menu item existed;
   * needRefreshAction keeps the refresh entry; playlistExpandable routes the playlist through the
   * manager. All three are saved and restored with the instance state.
   */
  private boolean startProgressWhenReady, needRefreshAction, playlistExpandable;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  /**
   * The ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
   * permission step, carried across the permission dialogs, the settings screen and the permission
   * callback; -1 in either means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionItemId = -1;
  /**
   * A single Toast reused by showToast, so quick taps on shuffle or repeat replace the message
   * instead of queuing new ones.
   */
  private Toast toast = null;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Starting colours for the controls; applyToolbarColors overwrites them from the theme or the
   * swatch, and keeps the starting value only when the toolbar theme attribute resolves to 0 and
   * no colour is passed.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  /**
   * bindingPending turns true when a bind is requested and is cleared only in onStop, while
   * serviceBound turns true on connection; onStart binds only when both are false, so one start
   * never binds twice.
   */
  private boolean cacheServiceBound, serviceBound = false,
      bindingPending = false;
  /**
   * Each flag gates the matching context menu entry and its handling in onContextItemSelected, and
   * all begin enabled.
   */
  private boolean ringtoneMenuEnabled = true,
      notificationMenuEnabled = true,
      alarmMenuEnabled = true,
      shareMenuEnabled = true,
      showShareAction = true,
      blinkOn = false;
  private CacheStatusNotifier pendingServiceTask;
  /**
   * Created with the activity on the main thread, so posting to it moves dialog and field updates
   * from task callbacks onto the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra on a fresh launch;
   * onServiceConnected or refreshPlaylistView plays it and resets it to -1, so it plays at most
   * once.
   */
  private int autoPlayIndex = -1;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      // The service object comes through the binder's serviceRef, and the null checks below cover
      // the case where that yields no service.
      LocalBinder binder = (LocalBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;
      // Controls are synced first from whatever playlist the service has, before this screen's
      // playlist is reconciled with it below.
      syncPlayerUi();
      // Blink the time if the service is paused on this playlist
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.State.Paused) {
        if (blinkTimer != null)
          blinkTimer.start();
      }

      // Three outcomes: the service holds a non-empty copy of the same playlist and this screen
      // adopts it, which keeps the service's current index and state; the service holds nothing or
      // an empty list and gets ours; the service holds a different non-empty playlist and both are
      // left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the service is playing the same playlist, assume it is more up to date
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // Whenever the service gets or keeps our playlist in this class, errorCount is set to
            // 0 and auto-play is turned off.
            audioService.errorCount = 0;
            audioService.setPausedByUser(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          // An empty or missing service playlist is replaced by ours, with the error count reset
          // and the paused-by-user mark cleared.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setPausedByUser(false);
        }
        // An explicit index from the intent wins over pendingAutoPlay, and both are cleared after
        // playing; with no playlist yet, the index waits for refreshPlaylistView.
        if (autoPlayIndex >= 0) {
          playTrack(autoPlayIndex);
          autoPlayIndex = -1;
          pendingAutoPlay = false;
        } else {
          if (pendingAutoPlay) {
            playTrack(0);
            pendingAutoPlay = false;
          }
        }
      }
      // Icons follow the stored preferences, not the service's modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, final IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheServiceBound = true;
      // The current file is named before ensureLoaded is asked for this screen's own cache file,
      // and the refresh task below needs the entries that loading provides.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.ensureLoaded("Audio476459_cache.dat");
      // The task reads and updates this activity's fields from a background thread; its activity
      // field must be set before execute.
      cacheRefreshTask = new CacheRefreshTask();
      cacheRefreshTask.activity = Audio476459.this;
      cacheRefreshTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheServiceBound = false;
      pendingServiceTask = null;
    }
  };

  /**
   * Each tick flips currentTimeView between visible and invisible, making the time blink; it is
   * started when the service is paused on this playlist and stopped by stopBlink, which leaves the
   * view visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Moves the seek bar and time label to the service's position and reposts itself after 1000 ms
   * only while the service is playing, so updates stop on pause or stop, and also once onStop
   * nulls seekBar.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if ((audioService != null) && (seekBar != null)) {
        int position = audioService.getPosition();
        // A position of -1 means the service has none, so the label shows 0:00.
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          // Wait 1 second before the next update
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  /**
   * Playlist Track Info handling
   */
  int trackInfoScrollY;
  /**
   * showingTrackInfo is true while the info dialog (id 2) is up and is cleared by its OK button or
   * by cancel; trackInfoScrollY keeps that dialog's scroll offset across recreation.
   */
  boolean showingTrackInfo;
  /**
   * The track-info layout inflated by onCreateDialog(2), which onPrepareDialog fills and
   * onSaveInstanceState reads the scroll position from.
   */
  private View trackInfoView;
  /**
   * Texts shown by the info dialog; a null or empty value hides that section's heading, line and
   * text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched, saved as "GettingTrackInfo" so a recreated progress dialog
   * can start the fetch again through onPrepareDialog.
   */
  AudioItem pendingItem;
  /**
   * The fetch currently running, cancelled when the progress dialog is cancelled or the activity
   * is destroyed.
   */
  ItemTask pendingTask;
  /**
   * URI of the last live stream whose status request gave no result; onPrepareDialog answers later
   * requests for that same URI with an empty result and skips the network call.
   */
  volatile String lastBadStatusUri;

  /** Entry points of the track info callbacks (AudioLoadCallback, AudioInfoCallback, AudioRefreshTask). */
  static void handleTrackMetadata(Audio476459 audio, AudioItem item, LoadResult result) {
    // Forwards to showTrackInfo, which posts its work to the main-thread handler itself, so a
    // callback may call this from any thread.
    audio.showTrackInfo(item, result);
  }

  /**
   * Clearing these fields means onSaveInstanceState stores no pending item and onDestroy has no
   * task to cancel.
   */
  static void clearTrackInfoTask(Audio476459 audio) {
    audio.pendingTask = null;
  }

  static void clearTrackInfoItem(Audio476459 audio) {
    audio.pendingItem = null;
  }

  static void resetTrackInfoScroll(Audio476459 audio) {
    audio.trackInfoScrollY = 0;
  }

  /**
   * Load track info
   *
   * @param item   a {@link AudioItem}
   * @param result a {@link LoadResult}
   */
  void showTrackInfo(final AudioItem item, final LoadResult result) {
    // Pending fields are cleared at once, on the caller's thread, so the finished fetch is not
    // saved and restarted on recreation.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      // The dialog and field updates run on the handler's thread, because this method is reached
      // from fetch callbacks.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Dismisses and drops the "getting track info" progress dialog before the result dialog
          // is shown.
          removeDialog(3);
          // Metadata counts as missing when the result is null or is the same object as
          // LoadResult.empty(); otherwise the stream status block is built.
          if ((result != null) && (result != LoadResult.empty())) {
            String eol = System.getProperty("line.separator");
            // Record stream title in title field if there is one
            if (result.getSongTitle().length() > 0) {
              // The stream's current song goes under the item title after a blank line; for title
              // "Radio" and song "Set 1" the text is "Radio", two separators, then "Set 1".
              trackInfoTitle = item.title + eol + eol + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A non-zero streamStatus reads as online and zero as offline, followed by
            // current/unique listeners, peak, maximum and bitrate, one per line.
            sb.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(eol);
            sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
                result.uniqueListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            sb.append(eol);
            sb.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = sb.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // This path has no tag data, so artist, album and year are emptied and their sections
          // hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // Scroll is reset so the new text opens at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) builds the dialog once through onCreateDialog, and onPrepareDialog
          // copies the fields above into its views on each showing.
          showDialog(2);
          // A live stream that gave no status is remembered, so later requests skip it.
          if (item.kind.isLiveStream() && (result == null || result == LoadResult.empty())
              && isNewTrack(item.uri))
            lastBadStatusUri = item.uri;
        }
      });
    }
  }

  /**
   * Check whether the URI differs from the last one that returned bad HTML
   *
   * @param uri the item URI
   * @return true if item is new
   */
  private boolean isNewTrack(final String uri) {
    // A null URI counts as not new; any other URI is new unless it equals lastBadStatusUri, so
    // with "a" stored, "b" gives true and "a" gives false, and with nothing stored every non-null
    // URI is new.
    boolean isNew = false;
    if (uri != null) {
      if (!uri.equals(lastBadStatusUri))
        isNew = true;
    }
    return isNew;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Order matters here: the views must be found before the playlist is built or loaded, because
    // refreshPlaylistView needs playlistView and layoutManager.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio476459_activity_title);
    // The control bar is inflated from the stub; NO_ID lets the inflated root keep the id its
    // layout declares, which onToolbarSwatchReady looks up as R.id.music_controls.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(ViewStub.NO_ID);
      if (controlsStub.inflate() == null)
        controlsStub.setVisibility(View.GONE);
    }
    // Every control button routes to onClick(View), which tells them apart by view id; a missing
    // button is skipped.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // setHasFixedSize tells the RecyclerView that content changes don't change its own size; the
    // LinearLayoutManager is also used to save and restore the first visible row.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    // -1 means unset. It becomes the app label used by the fallback share text.
    if (appLabelRes == -1)
      appLabelRes = ColorUtils.getLabelRes(this);

    // Two meanings: the field says the info dialog was showing, while the local also turns true
    // when an info fetch was pending, and the playlist load below checks both.
    boolean showingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
      // A pending item means the progress dialog was up; keeping the item lets onPrepareDialog(3)
      // restart the fetch.
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      showingTrackInfo = (pendingItem != null) ? true : showingTrackInfo;
      // Restore track info title if there is one
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      // And album
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      // And artist
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      // And year
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      // And shoutcast
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      // And description
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      // Scroll position
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The title text is put back at once, before the service connects.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    // Only a fresh launch reads the extra; a recreated screen keeps whatever the service is
    // playing.
    if (intent != null && savedInstanceState == null) {
      // -1 means no track was requested. A recreated screen keeps what plays.
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
    }

    pendingAutoPlay = false;

    // See if we're already loading the playlist
    if (!Audio476459_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio476459_track_types,
          R.array.Audio476459_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // One day is passed as MAX_AGE_MILLISECS. The limit drops to 0 while track info is open
        // or pending.
        long expiration = DateUtils.DAY_IN_MILLIS;
        // With track info open or pending, a max age of 0 is passed instead of one day.
        if (this.showingTrackInfo || showingTrackInfo) {
          expiration = 0; // track info is showing
        }
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
        // second triggers expandPlaylist.
        loadPlaylist(expiration);
      } else {
        // Built synchronously from the files, titles, descriptions and types arrays, with the
        // stored modes; the playlist id is this class's name, as in expandPlaylist, so both routes
        // give the same id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio476459/playlist_906817_653135_476459";
        expander.addTracks(this,
                R.array.Audio476459_track_files,
                R.array.Audio476459_track_titles,
                R.array.Audio476459_track_descriptions,
                R.array.Audio476459_track_types);
        expander.placement = Playlist.Placement.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // When the manager is busy, a recreated screen keeps the expandable flag from the bundle and
      // only a fresh launch recomputes it.
      if (savedInstanceState == null) {
        // Only set when there is no saved instance bundle
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio476459_track_types,
            R.array.Audio476459_track_files);
        needRefreshAction = playlistExpandable;
      }
      // If we are in the expanding phase, show it
      if (Audio476459_PlaylistManager.isExpanding(this)) {
        showRefreshing();
      }
    }

    // Set the volume controls so we control the media stream independently of others
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Ad layout is filled now and again in onDelayedAdLoad.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // -1 makes applyToolbarColors take the colours from the toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * With color -1 the primary colour is read from the toolbar theme, otherwise the given colour is
   * used; the accent is derived from the theme and that primary, or equals the primary when the
   * theme attribute resolves to 0.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (attr != 0) {
        primaryColor = ThemeUtils.getThemeColor(ThemeUtils.resolveTheme(this, attr));
      }
    } else {
      primaryColor = color;
    }
    accentColor = primaryColor;
    int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (attr != 0) {
      accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, attr), primaryColor);
    }
    // Play, pause, previous and next icons, the title and both time labels get the primary colour,
    // while shuffle and repeat get the accent; updateShuffleIcon and updateRepeatIcon later
    // recolour those two by mode.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
      textView.setTextColor(primaryColor);
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
      textView.setTextColor(primaryColor);
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
      textView.setTextColor(primaryColor);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int bodyTextColor) {
    // A swatch of -1 means none arrived, so the bar background is left alone; the body text colour
    // is always passed on, and -1 there again means theme colours.
    if (swatchRgb != -1) {
      toolbarBackgroundColor = swatchRgb;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(toolbarBackgroundColor);
    }
    applyToolbarColors(bodyTextColor);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // The player mode is read again on every start, so a change made elsewhere applies when the
    // screen returns.
    playerMode = PodcastPreferences.getPlayerMode(this);
    // Start and bind the Audio Service if not already bound
    if (!serviceBound && !bindingPending) {
      bindingPending = true;
      Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent("com.lorlevel.nbagain.kompakdev.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Listen for player updates from the Audio Service
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lorlevel.nbagain.kompakdev.broadcast.STATE_CHANGED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.POSITION_CHANGED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.TRACK_CHANGED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    // Respond to ringtone changes
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.lorlevel.nbagain.kompakdev.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }
    // Listen for updates from the playlist manager
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }
    // Runs before the new connection arrives, using the audioService reference kept from an
    // earlier connection, if any.
    syncPlayerUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists re-check the manager: EXPANDED starts expansion again, SAVED
    // reloads with a one-day max age, and any other status does nothing.
    if (playlistExpandable) {
      AdHelper.refresh();
      // Reload the playlist if it was saved
      PlaylistStatus status = Audio476459_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Start the expansion phase again if indicated
        expandPlaylist();
      } else {
        if (status == PlaylistStatus.SAVED) {
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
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

    // Runs on every pause so the scroll position and player state survive leaving the screen.
    savePlaylistState();

    // Turn off retaining instance
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist if it's expandable and we are not in the save/expand stage
    if (playlistExpandable && !Audio476459_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheRefreshTask != null) {
      // Stop doing the cache update if it's running
      cacheRefreshTask.cancel(true);
      cacheRefreshTask = null;
    }

    // Unbinds when bound or still binding. bindingPending is reset with it so the next onStart
    // binds again.
    if (serviceBound || bindingPending) {
      // Unbind from the Audio Service
      unbindService(playerConnection);
      serviceBound = false;
      bindingPending = false;
    }
    // With audioCacheService null, context menu download and delete actions start
    // AudioCacheService with intents instead of calling it directly.
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear references to views
    titleView = null;
    seekBar = null;

    // Clears the spinner and any spinner request left from before the menu existed.
    hideRefreshing();
  }

  @Override
  protected void onDestroy() {
    // Cancels any track-info fetch still running and drops its item before the activity goes away.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    // Release any references to the service
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance is being retained; onPause clears the mark again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only when an item is pending; onCreate reads null when the key is absent.
    if (pendingItem != null)
      outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadStatusUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // Save the track info scroll position
    if (showingTrackInfo && (trackInfoView != null)) {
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
    outState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Save status bar text
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Save the playlist
   */
  private void savePlaylist() {
    // The playlist goes through the manager's static setCurrentPlaylist slot, not the intent; the
    // intent names the target file, and the PLAYLIST_SAVED reply is ignored.
    Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.action.SAVE",
        null, Audio476459.this, Audio476459_PlaylistManager.class);
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", "Audio476459_playlist.json");
    Audio476459_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Save playlist state to pick up later
   */
  private void savePlaylistState() {
    // Keep the current playlist position
    if (layoutManager != null) {
      // The first fully visible row is stored, with -1 (no row fully visible, as in an empty list)
      // stored as 0; commit writes synchronously so the value is there when the screen returns.
      int targetIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (targetIndex == -1)
        targetIndex = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", targetIndex);
          if (playlist != null) {
            // The player state name and current index are stored with it; this class itself reads
            // back only listIndex.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Load the playlist
   *
   * @param maxAge the maximum age to respect
   */
  private void loadPlaylist(final long maxAge) {
    // maxAge is sent in milliseconds; onCreate passes one day, or 0 while track info is open or
    // pending, and onRestart passes one day.
    Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.action.LOAD",
        null, Audio476459.this, Audio476459_PlaylistManager.class);
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", "Audio476459_playlist.json");
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Expand and save the playlist
   */
  private void expandPlaylist() {
    // A track-less template playlist carrying path, placement, modes and id goes through the
    // manager's static slot, and the intent names the resource arrays the manager fills it from
    // and asks it to save afterwards.
    Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio476459_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio476459/playlist_906817_653135_476459";
    expander.placement = Playlist.Placement.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Audio476459_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio476459_track_files);
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio476459_track_titles);
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio476459_track_descriptions);
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio476459_track_types);
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.FILENAME", "Audio476459_playlist.json");
    intent.putExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop.
    showRefreshing();
  }

  /**
   * Refresh the list view
   */
  private void refreshPlaylistView() {
    // The adapter is created once; later calls hand the current playlist to the existing adapter.
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio476459);
      playlistView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    // Restore the previously viewed list position
    int targetIndex = 0;
    // Scrolls back to the row saved by savePlaylistState, or row 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      targetIndex = prefs.getInt("listIndex", targetIndex);
      if (layoutManager != null)
        layoutManager.scrollToPosition(targetIndex);
    }

    // Start player for track specified if there is one on the intent
    if (playlist != null && audioService != null) {
      if (autoPlayIndex >= 0) {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            ((audioService.isPaused()) && (!isSame))) {
          playTrack(autoPlayIndex);
        }
        autoPlayIndex = -1;
      } else {
        // With no index and no pending request, the method ends here.
        if (!pendingAutoPlay) {
          return;
        }
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            ((audioService.isPaused()) && (!isSame))) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  @Override
  public final void onRowSelected(final int which) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (which < 0) {
      return;
    }
    playTrack(which);
  }

  /**
   * Play specified track
   *
   * @param which index of track
   */
  private void playTrack(final int which) {
    // The current index is set even when nothing can play, so the row selection still moves
    // without a service or adapter.
    if (playlist != null) {
      // Set the current index of the playlist
      playlist.setCurrentIndex(which);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(which) : null;
    if ((item != null) && (audioService != null)) {
      // The service gets this playlist with its error count reset and the paused-by-user mark
      // cleared before the play intent; startService keeps playback going after this screen
      // unbinds.
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setPausedByUser(false); // disable playlist auto-play
      Intent intent = new Intent(audioService.getPlayAction(), null, Audio476459.this,
          audioService.getClass());
      intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TRACK_INDEX", which);
      startService(intent);
      // We'll reset this next time
      titleView = null;
      // An unbound service is bound with the same play intent; once bound, the controls are synced
      // now.
      if (!serviceBound) {
        bindingPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        syncPlayerUi();
      }
    }
  }

  /**
   * @return the SharedPreferences in effect for this activity
   */
  private SharedPreferences getPrefs() {
    // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, apart from the
    // activity-private preferences that keep the list position.
    return (getSharedPreferences(
        "com.lorlevel.nbagain.kompakdev.AudioActivity",
        Context.MODE_PRIVATE));
  }

  /**
   * Order: service, local playlist, icon, stored preference, then a toast; a null or empty
   * message, as the menu paths pass, shows no toast.
   */
  private void setRepeatMode(
      Playlist.RepeatMode mode,
      String message) {
    // Set the repeat mode on the service
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    // Set the repeat mode on the current playlist
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the repeat icon
    updateRepeatIcon(mode);
    // Persist the mode immediately in preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    // Show a message responding to the state change
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * SHUFFLE reshuffles the local playlist; the service's playlist gets the same mode and is
   * reshuffled only when there is no local playlist or it lacks the same tracks as the local one.
   */
  private void setShuffleMode(
      Playlist.PlaylistMode mode,
      String message) {
    Playlist servicePlaylist = null;
    if (playlist != null) {
      playlist.shuffleMode = mode;
      // If shuffling, then re-shuffle it now
      if (mode == Playlist.PlaylistMode.SHUFFLE)
        playlist.reshuffle();
    }
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        if (playlist != null) {
          if (!servicePlaylist.isSameTracks(playlist)) {
            servicePlaylist.reshuffle();
          }
        } else {
          servicePlaylist.reshuffle();
        }
      }
    }
    // Update the shuffle icon
    updateShuffleIcon(mode);
    // Persist the mode immediately in preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    // Show a message responding to the state change
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * The stored name defaults to OFF and valueOf never returns null, so the playlist, service and
   * OFF steps below run only when getPrefs returns null; a stored name that matches no constant
   * makes valueOf throw.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE",
              Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeatMode = audioService.getRepeatMode();
        } else {
          repeatMode = Playlist.RepeatMode.OFF;
        }
      }
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode with SEQUENTIAL as the default: a stored "SHUFFLE" yields
   * SHUFFLE, and nothing stored yields SEQUENTIAL.
   */
  private Playlist.PlaylistMode getShuffleMode() {
    Playlist.PlaylistMode playlistMode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      playlistMode = Playlist.PlaylistMode.valueOf(
          prefs.getString("PLAYLIST_MODE",
              Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          playlistMode = audioService.getShuffleMode();
        } else {
          playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
      }
    }
    return playlistMode;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing on, the share entry is always shown in the app bar with its icon; otherwise it
    // is removed.
    if (showShareAction) {
      // Set up the share option
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      // Remove the share option
      menu.removeItem(R.id.share);
    }
    // The refresh entry stays only for expandable playlists, and a spinner requested before the
    // menu existed is shown now that the item is there.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshing();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu,
        /*addDefaultOptions*/ false);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem shuffleModeItem;
    SubMenu shuffleModeMenu;
    MenuItem repeatModeItem;
    SubMenu repeatModeMenu;
    // Set the correct selected shuffle mode option
    shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        // SEQUENTIAL checks "off" and any other mode checks "on".
        Playlist.PlaylistMode mode = getShuffleMode();
        int id = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off :
            R.id.shuffle_mode_on;
        MenuItem item = shuffleModeMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    // Set the correct selected repeat mode option
    repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        // ONE_TRACK checks single, ALL_TRACKS checks all, and anything else leaves off checked.
        switch (mode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatModeMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // The scroll position is stored before expanding, so refreshPlaylistView can return to it
      // when the new playlist arrives.
      case R.id.refresh: {
        // Keep the current playlist position if one is set
        savePlaylistState();
        // Then refresh the playlist
        expandPlaylist();
        handled = true;
        break;
      }
      // The shuffle entries leave handled false, so super.onOptionsItemSelected still receives
      // them after the mode changes.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
            null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
            null);
        break;
      // Repeat entries act only when a playlist exists; without one they go on to super.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
              null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
              null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF,
              null);
          handled = true;
        }
        break;
      case R.id.share:
        String shareBody = "";
        // With a track in the service, the share text is the listening_to string around the
        // now-playing text (unless empty or equal to no_track), plus the item URI when it is a web
        // URL; otherwise the current playlist item is described by buildShareText.
        if (audioService != null && audioService.hasTrack()) {
          String s = audioService.getNowPlayingText();
          if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
            shareBody = getString(R.string.listening_to, s);
          AudioItem currentAudioItem = audioService.getCurrentItem();
          if (currentAudioItem != null) {
            if (currentAudioItem.isWebUrl()) {
              if (shareBody.length() > 0)
                shareBody += " ";
              shareBody += currentAudioItem.uri;
            }
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            // An item is selected
            shareBody = buildShareText(playlist.getCurrentItem());
          }
        }
        // If there's nothing in the share field, use the default text
        if (shareBody.length() == 0)
          shareBody = getString(R.string.listening_to,
              ColorUtils.getLabel(this, appLabelRes));
        // Empty text at this point is replaced with the listening_to string around the app label
        // before the plain-text share intent is sent.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(sharingIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      // This entry only shows a toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
    }
    if (!handled)
      handled = super.onOptionsItemSelected(item);
    return handled;
  }

  /**
   * Is the service playing our playlist?
   *
   * @return true if the service is playing this playlist
   */
  private boolean isPlayingPlaylist() {
    // True only when the service is known, this screen has a playlist and the service's playlist
    // counts as the same playlist; the transport buttons, seek bar and broadcast handling depend
    // on it.
    return ((audioService != null) && (playlist != null)
        && (playlist.isSamePlaylist(audioService.getPlaylist())));
  }

  @Override
  public final void onPopulateContextMenu(final ContextMenu menu, final int track) {
    // The group id carries the action and the item id carries the track index, and
    // onContextItemSelected decodes both: 6 info, 1 ringtone (only with phone hardware), 2
    // notification, 3 alarm, 4 share. An invalid index adds nothing.
    if ((playlist != null) && playlist.isValidIndex(track)) {
      AudioItem audioItem = playlist.getItem(track);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Add the info option before the set audio options
        menu.add(6, track, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled) {
        if (hasPhoneHardware()) {
          menu.add(1, track, 0,
              R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationMenuEnabled) {
        menu.add(2, track, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, track, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      // Make sharing an option as well
      if (shareMenuEnabled) {
        menu.add(4, track, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // The item id is the track index, and -1 goes straight to super.
    int track = item.getItemId();
    if (track == -1) {
      return super.onContextItemSelected(item);
    }
    // Groups 1 to 3 need two grants: if the app may not write system settings, the settings screen
    // is requested first and onActivityResult continues; the storage permission step then ends in
    // setRingtone.
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtoneWritePermission(1, track);
          } else {
            requestSettingsPermission(1, track);
          }
        }
        break;
      case 2:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtoneWritePermission(2, track);
          } else {
            requestSettingsPermission(2, track);
          }
        }
        break;
      case 3:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            requestRingtoneWritePermission(3, track);
          } else {
            requestSettingsPermission(3, track);
          }
        }
        break;
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            // The item is stored first because onPrepareDialog(3) reads pendingItem to start the
            // fetch.
            pendingItem = audioItem;
            // Get the track info before we show it
            showDialog(3);
          }
        }
        break;
      case 4:
        // Open sharing intent
        if (shareMenuEnabled) {
          Intent sharingIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
              String shareBody = buildShareText(audioItem);
              // If there's nothing in the share field, use the default text
              if (shareBody.length() == 0)
                shareBody = getString(R.string.listening_to,
                    ColorUtils.getLabel(this, appLabelRes));
              sharingIntent = new Intent(Intent.ACTION_SEND);
              sharingIntent.setType("text/plain");
              sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sharingIntent != null)
            startActivity(sharingIntent);
        }
        break;
      // Groups 11 to 19 carry download, playback and cache actions for the given track; each
      // checks the playlist and item before acting.
      case 11: {
        // Download the track and play it when done
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLiveStream()) {
            // Two UniqueIds request codes keep these PendingIntents from being merged with others
            // that differ only in extras.
            int requestCode = UniqueIds.next();
            String title = audioItem.title;
            Intent intent = new Intent("com.lorlevel.nbagain.kompakdev.audio.action.PLAY", null,
                Audio476459.this, AudioService.class);
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TRACK_INDEX", track);
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYER_TYPE", 0);
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYLIST_ID", playlist.id);
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYLIST_MANAGER_PREFIX",
                Audio476459_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TITLE", title);
            Intent loadIntent = Audio476459_PlaylistManager.createLoadIntent(Audio476459.this,
                "Audio476459_playlist.json");
            // The cache service receives a pending playlist load and a pending play intent, so
            // after the download it can reload the saved playlist and start the track without this
            // screen.
            intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                .getService(Audio476459.this, UniqueIds.next(), loadIntent, 0));
            PendingIntent serviceIntent = PendingIntent.getService(
                Audio476459.this, requestCode, intent, 0);
            if (serviceIntent != null) {
              // A bound cache service starts the download directly; otherwise AudioCacheService is
              // started with the play intent as its AUTOPLAY_INTENT.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true,
                    serviceIntent);
              } else {
                // Start the cache service to download it first
                Intent cacheIntent = new Intent(
                    "com.lorlevel.nbagain.kompakdev.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI",
                    audioItem.uri);
                cacheIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY_INTENT",
                    serviceIntent);
                startService(cacheIntent);
              }
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Download the track
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.kind.isLiveStream()) {
            // Same download without autoplay; a live stream or an item that isn't downloadable is
            // skipped.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              Intent intent = new Intent(
                  "com.lorlevel.nbagain.kompakdev.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI",
                  audioItem.uri);
              intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel the download
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      // Both groups play the track as a row tap does.
      case 14:
      case 15: {
        playTrack(track);
        break;
      }
      case 16: {
        // Pause the current track
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
          audioService.errorCount = 0;
          audioService.setPausedByUser(false);
          startService(new Intent(audioService.getPauseAction(), null, Audio476459.this,
              audioService.getClass()));
        }
        break;
      }
      case 17: {
        // Stop the current track
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
          audioService.errorCount = 0;
          audioService.setPausedByUser(false);
          startService(new Intent(audioService.getStopAction(), null, Audio476459.this,
              audioService.getClass()));
        }
        break;
      }
      case 18: {
        // Reset the track to its beginning
        if (audioService != null && playlist != null) {
          boolean needRefresh = false;
          // On the current track the service seeks to 0 and the cached progress resets; on another
          // track only the cached progress resets, and only while the cache service is bound. The
          // rows are redrawn when anything changed.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
            audioService.errorCount = 0;
            audioService.setPausedByUser(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getTrackUri(track), 0);
            }
            needRefresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getTrackUri(track), 0);
            needRefresh = true;
          }
          if (needRefresh) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: {
        // Delete the cached file
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(track);
          if (audioItem != null) {
            // A bound cache service deletes directly; otherwise a DELETE intent starts it.
            if (audioCacheService != null) {
              audioCacheService.deleteFile(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent(
                  "com.lorlevel.nbagain.kompakdev.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.lorlevel.nbagain.kompakdev.extra.FROM_URI",
                  audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    // Every group handled above returns true, even when its conditions stopped the action.
    return true;
  }

  private void requestRingtoneWritePermission(final int type, final int item) {
    // The type and track are stored so the dialog buttons and onRequestPermissionsResult can
    // finish the request.
    permissionRequestCode = type;
    permissionItemId = item;
    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // Show explanation
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // After an earlier refusal, an explanation is shown first, and OK requests the permission
        // with permissionRequestCode, which still equals type; any other button clears the pending
        // request.
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio476459.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionItemId = -1;
              }
            });
      } else {
        // The request code is the ringtone type itself (1, 2 or 3), which
        // onRequestPermissionsResult maps back to a ringtone kind.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    } else {
      // We have permission and can proceed
      switch (type) {
        case 1:
          setRingtone(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(item, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionItemId = -1;
    }
  }

  private void showPermissionDialog(final String message,
                                    final DialogInterface.OnClickListener positiveHandler,
                                    final DialogInterface.OnCancelListener cancelHandler) {
    // One listener serves both buttons and tells them apart by the which argument; the cancel
    // listener covers dismissal by back or an outside tap.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, positiveHandler)
        .setNegativeButton(android.R.string.cancel, positiveHandler)
        .setOnCancelListener(cancelHandler)
        .create()
        .show();
  }

  /**
   * Callback handling result of permission request
   *
   * @param requestCode  the request type
   * @param permissions  the permissions requested
   * @param grantResults the results
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    // Codes 1 to 3 are the ringtone kinds; an empty grantResults, as for an interrupted request,
    // sets nothing. The pending request is cleared on every path.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(permissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionItemId = -1;
  }

  /**
   * The pending type and track stay set while the user is on the system settings screen, so
   * onActivityResult can continue.
   */
  private void requestSettingsPermission(final int type, final int item) {
    permissionRequestCode = type;
    permissionItemId = item;
    // Show explanation
    showPermissionDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI opens the write-settings page for this app, and request code 50
                // matches onActivityResult.
                intent.setData(Uri.parse("package:com.lorlevel.nbagain.kompakdev"));
                startActivityForResult(intent, 50);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionItemId = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            permissionRequestCode = -1;
            permissionItemId = -1;
          }
        });
  }

  private boolean canWriteSettings() {
    // From Marshmallow on the user must specifically allow it
    boolean result = true;
    // Below API level M the answer is always true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Managed dialogs are built once per id until removeDialog: 2 is the track info dialog, 3 the
    // indeterminate progress shown while info loads; other ids go to super.
    switch (id) {
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = (new android.support.v7.app.AlertDialog.Builder(this))
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling while a fetch runs stops it and drops its item; removeDialog(3) makes the
            // next request build a fresh progress dialog.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              // Just remove the dialog, don't load the info
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each showing of dialog 2 rewrites it from the trackInfo fields, so a recreated screen shows
    // restored text; the title falls back to track_has_no_title when empty.
    if (id == 2) {
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleTextView.setText(trackInfoTitle);
          } else {
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeadingView = trackInfoView.findViewById(R.id.
            artist_heading);
        View artistView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Artist, album, year, stream status and description follow one rule: non-empty text shows
        // heading, line and text, and null or empty hides all three.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.VISIBLE);
          if (artistView != null)
            artistView.setVisibility(View.VISIBLE);
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeadingView != null)
            artistHeadingView.setVisibility(View.GONE);
          if (artistView != null)
            artistView.setVisibility(View.GONE);
          if (artistTextView != null)
            artistTextView.setVisibility(View.GONE);
        }
        View albumHeadingView = trackInfoView.findViewById(R.id.
            album_heading);
        View albumView = trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.VISIBLE);
          if (albumView != null)
            albumView.setVisibility(View.VISIBLE);
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeadingView != null)
            albumHeadingView.setVisibility(View.GONE);
          if (albumView != null)
            albumView.setVisibility(View.GONE);
          if (albumTextView != null)
            albumTextView.setVisibility(View.GONE);
        }
        View yearHeadingView = trackInfoView.findViewById(R.id.
            year_heading);
        View yearView = trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.VISIBLE);
          if (yearView != null)
            yearView.setVisibility(View.VISIBLE);
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeadingView != null)
            yearHeadingView.setVisibility(View.GONE);
          if (yearView != null)
            yearView.setVisibility(View.GONE);
          if (yearTextView != null)
            yearTextView.setVisibility(View.GONE);
        }
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.
            shoutcast_heading);
        View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeadingView != null)
            shoutcastHeadingView.setVisibility(View.GONE);
          if (shoutcastView != null)
            shoutcastView.setVisibility(View.GONE);
          if (shoutcastTextView != null)
            shoutcastTextView.setVisibility(View.GONE);
        }
        View descriptionHeadingView = trackInfoView.findViewById(R.id.
            description_heading);
        View descriptionView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.VISIBLE);
          if (descriptionView != null)
            descriptionView.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Restore scroll position once laid out
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after layout, and it reads trackInfoScrollY when
              // it runs.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (descriptionHeadingView != null)
            descriptionHeadingView.setVisibility(View.GONE);
          if (descriptionView != null)
            descriptionView.setVisibility(View.GONE);
          if (descriptionTextView != null)
            descriptionTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Showing dialog 3 is what starts the fetch, using pendingItem set by the context menu or
      // restored from the bundle.
      AudioItem audioItem = pendingItem;
      if (audioItem != null) {
        // Live streams get server metadata. A URI equal to lastBadStatusUri skips the request and
        // goes straight to an empty result.
        if (audioItem.kind.isLiveStream()) {
          if (isNewTrack(audioItem.uri)) {
            // Store it with the task
            pendingItem = audioItem;
            // Create the callback
            AudioLoadCallback callback = new AudioLoadCallback(this, audioItem);
            // Start the task to get the metadata
            MetadataTask task = new MetadataTask(callback);
            pendingTask = task;
            task.execute(audioItem.uri);
          } else {
            showTrackInfo(audioItem, LoadResult.empty());
          }
        } else {
          // Non-stream items are read from a bundled asset or fetched by URI, and each result goes
          // to an AudioInfoCallback.
          pendingItem = audioItem;
          AudioInfoCallback cb = new AudioInfoCallback(this, audioItem);
          // Process assets differently
          if (audioItem.isAsset()) {
            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(cb);
            pendingTask = assetTask;
            try {
              String path = audioItem.uri;
              // The asset path is prefixed with the playlist folder when that is not empty: folder
              // "audio" and URI "a.mp3" open "audio/a.mp3".
              String folder = playlist.folder;
              if ((folder != null) && (!"".equals(folder)))
                path = folder + "/" + path;
              assetTask.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // No asset, so there can't be any id3 data
              e.printStackTrace();
              // When the asset can't be opened, the pending state is cleared and the item goes to
              // AudioRefreshTask on the handler.
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new AudioRefreshTask(Audio476459.this,
                    audioItem));
              }
            }
          } else {
            FetchTrackInfoTask ft = new FetchTrackInfoTask(cb);
            pendingTask = ft;
            ft.execute(audioItem.uri);
          }
        }
      } else {
        // With no pending item, TrackInfoErrorTask is posted instead of a fetch.
        if (handler != null) {
          handler.post(new TrackInfoErrorTask(Audio476459.this));
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the write-settings screen started by requestSettingsPermission; with the grant now
    // present and a request still pending, the storage permission step follows, and otherwise the
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionItemId != -1)
          requestRingtoneWritePermission(permissionRequestCode, permissionItemId);
      } else {
        permissionRequestCode = -1;
        permissionItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Check if hardware has a phone
   *
   * @return true if has a phone
   */
  private boolean hasPhoneHardware() {
    // A missing TelephonyManager counts as phone hardware; otherwise any phone type other than
    // NONE does.
    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return ((telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  /**
   * Set the specified ringtone
   *
   * @param position index of the selected item in the playlist
   * @param type     the ringtone type
   */
  private void setRingtone(final int position, final int type) {
    // See if we can actually write to the external storage device
    String state = Environment.getExternalStorageState();
    // The external storage must be mounted, the index valid, the item not a live stream, and for
    // the RINGTONE type the device must have phone hardware; each failed check shows its own
    // toast.
    boolean writable = Environment.MEDIA_MOUNTED.equals(state);
    if (writable) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem != null) {
          if (!audioItem.kind.isLiveStream()) {
            if (hasPhoneHardware() || type != RingtoneManager.TYPE_RINGTONE) {
              // SetRingtoneService receives the item, the playlist folder and the type, and its
              // reply broadcast reaches SetRingtoneReceiver.
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.lorlevel.nbagain.kompakdev.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.lorlevel.nbagain.kompakdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                describeRingtoneType(type)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          describeRingtoneType(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * @param type the ringtone type
   * @return the String describing the ringtone type
   */
  private String describeRingtoneType(final int type) {
    String value;
    // Only the three RingtoneManager types are named; any other value throws
    // IllegalArgumentException, and the callers here pass only those three.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        value = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        value = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        value = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return value;
  }

  /**
   * Build music sharing text string
   *
   * @param audioItem the {@link AudioItem}
   * @return the share text
   */
  private String buildShareText(final AudioItem audioItem) {
    // Details follow the title in parentheses, comma-separated in artist, album, year order,
    // skipping empty ones: title "T", artist "A", year "Y" gives "T (A, Y)", and title "T" with
    // only album "B" gives "T (B)". Web URLs get the URI appended, and an item without a title
    // uses its URI alone.
    String info = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        // Put in the descriptive information
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear)) {
          info = title + " (";
          if (hasArtist) {
            info += artist;
            if (hasAlbum) {
              info += ", " + album;
              if (hasYear)
                info += ", " + year;
            } else {
              if (hasYear)
                info += ", " + year;
            }
          } else {
            if (hasAlbum) {
              info += album;
              if (hasYear)
                info += ", " + year;
            } else {
              if (hasYear)
                info += year;
            }
          }
          info += ")";
        } else {
          info = title;
        }
        if (audioItem.isWebUrl()) {
          if (info.length() > 0)
            info += " ";
          info += audioItem.uri;
        }
      } else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          info = audioItem.uri;
      }
    }
    // The text is always wrapped in the listening_to string, so a null item still yields that
    // string around an empty value.
    return getString(R.string.listening_to, info);
  }

  /**
   * Handles event on button click.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the playlist to the service and plays its current index, or 0 without a
      // playlist; pause and stop just send the service's action.
      if (id == R.id.play) {
        // Start playing if we aren't
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(),
              null, Audio476459.this, audioService.getClass());
          intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lorlevel.nbagain.kompakdev.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, Audio476459.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, Audio476459.this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, previous and next go to the service; otherwise
        // only the local selection moves and the rows are redrawn.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              Audio476459.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              Audio476459.this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles: SEQUENTIAL turns to SHUFFLE and any other mode to SEQUENTIAL, each with
        // a toast.
        Playlist.PlaylistMode playlistMode = getShuffleMode();
        if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
        switch (repeatMode) {
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
        }
      }
    }
  }

  /**
   * Start the show progress animation
   */
  private void showRefreshing() {
    // Without the menu item the request is remembered in startProgressWhenReady, and
    // onCreateOptionsMenu shows the spinner when the item appears.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Finish the show progress animation
   */
  private void hideRefreshing() {
    // Clears the request too, so a spinner asked for earlier is not shown by a later menu
    // creation.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Sync the player controls to the current playlist
   */
  private void syncPlayerUi() {
    // Set up track seek bar
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    // The seek bar is found again on each call because onStop nulls it; it is enabled only when
    // the service plays this playlist, and otherwise every control is reset to its idle state.
    if (seekBar != null) {
      // Allow updating the seek bar if our playlist is the one the service is playing
      if ((audioService != null) && (isPlayingPlaylist())) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is rewritten when titleView was reset, no status text exists or the no_track
          // text is showing, so a real title already set is kept.
          if ((titleView == null) || (statusText == null) || (statusText.equals
              (getString(R.string.no_track)))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // A duration of -1 means unknown and shows 0:00 as the total.
          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // The one-second progress updates start only while playing.
          if (audioService.isPlaying()) {
            // Wait 1 second before the next update
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Have the seek bar update the player
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(
              final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Only user drags seek, and only while the service plays this playlist; the time label
            // follows the drag either way.
            if (fromUser && audioService != null) {
              // Only update audio service if current track is within the current playlist
              if (isPlayingPlaylist())
                audioService.seekTo(progress);
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar) {
          }

        });

        // The pause button shows only when the service is playing.
        setPlayButtonsVisible(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtonsVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Set whether the pause button is shown instead of the play button
   *
   * @param show true if the pause button should be shown
   */
  private void setPlayButtonsVisible(final boolean show) {
    // The pause button shows only when asked for and the service is on this playlist; the play
    // button takes the other state, so one of the two shows whenever both exist.
    boolean visible = show && (isPlayingPlaylist());
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (visible) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (visible) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Update the shuffle indicator icon
   *
   * @param mode the {@link com.lorlevel.nbagain.kompakdev.Playlist.PlaylistMode}
   */
  private void updateShuffleIcon(final Playlist.PlaylistMode mode) {
    ImageButton shuffleButton =
        (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      // SEQUENTIAL resets the shuffle drawable and uses the accent colour; SHUFFLE only changes
      // the colour to primary.
      switch (mode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Update the repeat indicator icon
   *
   * @param mode the {@link com.lorlevel.nbagain.kompakdev.Playlist.RepeatMode}
   */
  private void updateRepeatIcon(final Playlist.RepeatMode mode) {
    ImageView repeatView =
        (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      // OFF shows the plain repeat icon in the accent colour, ONE_TRACK the repeat-one icon in
      // primary, and ALL_TRACKS the plain icon in primary.
      switch (mode) {
        case OFF:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils
              .resolveColorAttr(this, R.attr.colorPrimary));
          repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatView.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Show toast message
   *
   * @param message the {@link String} containing message
   */
  private void showToast(final String message) {
    // An empty or null message shows nothing; otherwise the one stored Toast is given the new text
    // and shown again.
    if ((message != null) && (message.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Set the total time string
   *
   * @param timeString the total time
   */
  private void setTotalTime(final String timeString) {
    // The views are found on first use and cached, so these setters work before the controls are
    // synced.
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(timeString);
  }

  /**
   * Set the current time string
   *
   * @param timeString the current time
   */
  private void setCurrentTime(final String timeString) {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(timeString);
  }

  /**
   * Set the track title and remember it as the status text
   *
   * @param trackTitle the track title
   */
  private void setTrackTitle(final String trackTitle) {
    // The status text is stored even when the title view is missing, so it is still saved with the
    // instance state.
    statusText = trackTitle;

    if (titleView == null)
      titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setText(trackTitle);
  }

  private void stopBlink() {
    // Stopping also makes the time visible, because the timer may have stopped on its invisible
    // phase.
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Check that a cached file exists
   *
   * @param filePath the cached file path
   * @return true if the file exists in the cache
   */
  private boolean isCachedFileValid(final String filePath) {
    // A cache entry counts only when the cache service is bound, the path is non-empty and the
    // file exists at the service's cache path.
    return audioCacheService != null && filePath != null && filePath.length() > 0
        && new File(audioCacheService.getCachePath(filePath)).exists();
  }

  /**
   * Keep the current track and player state of the service playlist on the given playlist,
   * then hand it to the service
   *
   * @param playlist the specified {@link Playlist}
   */
  private void syncServicePlaylist(final Playlist playlist) {
    // When the service holds another instance of the same playlist, its current track is carried
    // onto the new one: the service's index is kept if it still points at the service's current
    // item, otherwise that item is looked up on the new list by item and then by URI.
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.logState();
        if (!servicePlaylist.isSameInstance(this.playlist)) {
          // A service on a different playlist keeps it, and this method returns without handing
          // ours over.
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1
              || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              // Find this item on the new playlist
              trackIndex = playlist.indexOf(currentItem);
              // If we can't find it try the file name
              if (trackIndex == -1)
                trackIndex = playlist.indexOfUri(currentItem.uri);
            } else {
              trackIndex = -1;
            }
          }
          // An index of -1 from a failed lookup leaves the new playlist's current index unchanged;
          // the player state is then copied and the playlist handed to the service.
          if (playlist.isValidIndex(trackIndex))
            playlist.setCurrentIndex(trackIndex);
        }
        playlist.state = audioService.getState();
      }
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
    }
  }

  /**
   * Background task to update cache status
   */
  final class CacheRefreshTask extends AsyncTask {
    /**
     * The activity must be assigned before execute; doInBackground then reads and updates its
     * playlist and services from a background thread.
     */
    Audio476459 activity;

    @Override
    protected final Object doInBackground(final Object... urls) {
      // Reconciles each track's cache entry with the disk, and when a service is known also with
      // playback; it returns true when any entry changed so the rows are redrawn.
      boolean needsRefresh = false;
      if (activity.playlist != null) {
        if (activity.audioCacheService != null) {
          boolean cacheEnabled = CacheSettings.isCacheEnabled();
          boolean downloadEnabled = CacheSettings.isDownloadEnabled();
          CacheItem cacheItem;
          if (activity.audioService != null) {
            boolean samePlaylist = activity.playlist
                .isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem serviceCurrentItem;
            if (samePlaylist)
              serviceCurrentItem = activity.audioService.getCurrentItem();
            else
              serviceCurrentItem = AudioItem.empty();
            int size = activity.playlist.size();
            for (int i = 0; i < size; i++) {
              if (isCancelled())
                break;
              AudioItem currentAudioItem = activity.playlist.getItem(i);
              if (currentAudioItem != null) {
                String uriString = currentAudioItem.uri;
                boolean isCurrentItem = currentAudioItem.isSameTrack(serviceCurrentItem);
                if (activity.audioCacheService.hasEntry(uriString)) {
                  cacheItem = activity.audioCacheService.getItem(uriString);
                  // A flag marked cached but missing on disk, or with caching off, is cleared; an
                  // entry marked DOWNLOADED but not cached becomes cached when its file exists, or
                  // goes back to NONE.
                  if (cacheItem.cached) {
                    // Make sure file is really in the cache
                    if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.filePath))) {
                      activity.audioCacheService.setCachedFlag(uriString, false);
                      needsRefresh = true;
                    }
                  } else {
                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                      if (cacheEnabled && activity.isCachedFileValid(cacheItem.filePath)) {
                        activity.audioCacheService.setCachedFlag(uriString, true);
                      } else {
                        activity.audioCacheService.setStatus(uriString,
                            CacheItem.CacheStatus.NONE);
                      }
                      needsRefresh = true;
                    }
                  }
                  CacheItem.CacheStatus status = cacheItem.status;
                  // Queued entries start downloading when downloads are enabled and the item is
                  // downloadable and not a live stream.
                  if (downloadEnabled && status == CacheItem.CacheStatus.QUEUED) {
                    if (currentAudioItem.isDownloadable() && !currentAudioItem.kind.isLiveStream()) {
                      activity.audioCacheService.download(currentAudioItem.uri);
                    }
                  } else if ((status == CacheItem.CacheStatus.PLAYING)
                      || (status == CacheItem.CacheStatus.STREAMING)) {
                    // Fix status if it doesn't relate to the playing track
                    if (!samePlaylist || !isCurrentItem) {
                      // A PLAYING or STREAMING mark on any track that is not the service's current
                      // one becomes STOPPED.
                      activity.audioCacheService.setStatus(uriString,
                          CacheItem.CacheStatus.STOPPED);
                      needsRefresh = true;
                    }
                  }
                }
                // Make sure we sync the status of the current item
                if (samePlaylist && isCurrentItem) {
                  // The current track takes STREAMING or PLAYING from the service, or PAUSED; a
                  // stopped service leaves its status as it is.
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setStatus(uriString,
                          CacheItem.CacheStatus.STREAMING);
                    } else {
                      activity.audioCacheService.setStatus(uriString,
                          CacheItem.CacheStatus.PLAYING);
                    }
                    needsRefresh = true;
                  } else {
                    if (activity.audioService.isPaused()) {
                      activity.audioCacheService.setStatus(uriString,
                          CacheItem.CacheStatus.PAUSED);
                      needsRefresh = true;
                    }
                  }
                }
              }
            }
          } else {
            // Without a service only the disk checks run, with no playback status changes.
            int size = activity.playlist.size();
            for (int i = 0; i < size; i++) {
              if (isCancelled())
                break;
              AudioItem currentAudioItem = activity.playlist.getItem(i);
              if (currentAudioItem != null) {
                String uriString = currentAudioItem.uri;
                if (activity.audioCacheService.hasEntry(uriString)) {
                  cacheItem = activity.audioCacheService.getItem(uriString);
                  if (cacheItem.cached) {
                    // Make sure file is really in the cache
                    if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.filePath))) {
                      activity.audioCacheService.setCachedFlag(uriString, false);
                      needsRefresh = true;
                    }
                  } else {
                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                      if (cacheEnabled && activity.isCachedFileValid(cacheItem.filePath)) {
                        activity.audioCacheService.setCachedFlag(uriString, true);
                      } else {
                        activity.audioCacheService.setStatus(uriString,
                            CacheItem.CacheStatus.NONE);
                      }
                      needsRefresh = true;
                    }
                  }
                }
              }
            }
          }
        }
      }
      return needsRefresh;
    }

    @Override
    protected final void onPostExecute(final Object result) {
      // Runs on the main thread and redraws the rows only when the task was not cancelled and
      // something changed.
      Boolean needsRefresh = (Boolean) result;
      if (!isCancelled()) {
        if (needsRefresh && (activity.playlistView != null)) {
          // Update the status UI if we reset anything
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Both replies from SetRingtoneService are received and neither leads to any action.
      String action = intent.getAction();
      if ("com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing required
      } else if ("com.lorlevel.nbagain.kompakdev.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do here
      }
    }
  }

  /**
   * Playlist manager receiver
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // LOADED and EXPANDED adopt the manager's playlist, NOT_LOADED starts an expansion, SAVED is
      // ignored, and ERROR stops the spinner only for a failed expansion.
      String action = intent.getAction();
      if ("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist field is replaced, so the service's playlist is compared
        // with the previous one.
        boolean needSetService = false;
        if (audioService != null) {
          // Hand the playlist to the service if it has none or is on the same playlist
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist()
              .isSamePlaylist(playlist))) {
            needSetService = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        // The loaded playlist takes the stored modes, keeps the service's current track through
        // syncServicePlaylist, fills the list, is saved again, and the controls are synced.
        Playlist localPlaylist = Audio476459_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (needSetService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
          syncPlayerUi();
          // If we are paused on this playlist, blink the time
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.State.Paused) {
            if (blinkTimer != null)
              blinkTimer.start();
          }
        }
      } else if ("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Nothing saved, or too old for the max age, so the playlist is rebuilt from resources and
        // saved.
        expandPlaylist();
      } else if ("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handling as a load except for the save, since expansion already saved with
        // SAVE_AFTER_EXPANDING, and the spinner is hidden even when no playlist came back.
        boolean needSetService = false;
        if (audioService != null) {
          // Hand the playlist to the service if it has none or is on the same playlist
          if ((audioService.getPlaylist() == null) || (audioService.getPlaylist()
              .isSamePlaylist(playlist))) {
            needSetService = true;
          }
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        Playlist localPlaylist = Audio476459_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (needSetService) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }
        hideRefreshing();
      } else if ("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      } else if ("com.lorlevel.nbagain.kompakdev.Audio476459.PlaylistManager.broadcast.ERROR".equals(action)) {
        PlaylistStatus status;
        // Get the status code of what happened
        String statusString = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws on a status name it doesn't know.
          status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshing();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this screen's playlist.
      if (!isPlayingPlaylist())
        return;
      if ("com.lorlevel.nbagain.kompakdev.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.STATE");
        // valueOf throws on a missing or unknown STATE extra, so the sender must always include a
        // State name.
        AudioService.State playerState = AudioService.State.valueOf(stateString);
        switch (playerState) {
          // Stopped resets the seek bar, time and buttons, stops blinking, and clears a real title
          // to an empty string.
          case Stopped:
            if (seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            setPlayButtonsVisible(false);
            stopBlink();
            if ((statusText != null) &&
                (!statusText.equals(getString(R.string.no_track)))) {
              setTrackTitle("");
            }
            break;
          // Paused keeps the play button and starts the blink.
          case Paused:
            setPlayButtonsVisible(false);
            if (blinkTimer != null)
              blinkTimer.start();
            break;
          // Playing runs a full sync, which restarts progress updates, then shows pause and stops
          // the blink.
          case Playing:
            syncPlayerUi();
            setPlayButtonsVisible(true);
            stopBlink();
            break;
          // Preparing shows the new title and the pause button and resets position and time.
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            setPlayButtonsVisible(true);
            stopBlink();
            // Reset the progress bar and current time on preparing
            if (seekBar != null)
              seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          default:
            break;
        }
        // Refresh the playlist rows
        RecyclerView.Adapter playlistAdapter = playlistView.getAdapter();
        if (playlistAdapter != null)
          playlistAdapter.notifyDataSetChanged();
      } else if ("com.lorlevel.nbagain.kompakdev.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0.
          int seekPosition = intent.getIntExtra("com.lorlevel.nbagain.kompakdev.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.lorlevel.nbagain.kompakdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // Now playing text is the displayed track title, or error message
        String nowPlayingText = intent.getStringExtra(
            "com.lorlevel.nbagain.kompakdev.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track; while the service is stopped and a real title is showing, the
        // new text is replaced with an empty string.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        } else if ((audioService != null)
            && (audioService.getState() ==
            AudioService.State.Stopped)
            && ((statusText != null) && (!statusText.equals(getString(R.string
            .no_track)))))
          nowPlayingText = "";
        setTrackTitle(nowPlayingText);
      } else if ("com.lorlevel.nbagain.kompakdev.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do for track changes
      } else if ("com.lorlevel.nbagain.kompakdev.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.lorlevel.nbagain.kompakdev.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
}
