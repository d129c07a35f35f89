/*
 * Holds a playlist's items with its play state: the current index and position, the shuffle and
 * repeat modes, and a shuffled order array that reshuffle rebuilds. next and previous walk the
 * item order or the shuffled order, depending on shuffleMode. PlaylistExpander builds a Playlist
 * from resource arrays and reads M3U or PLS files from assets or over HTTP. PlaylistLoader saves a
 * Playlist as JSON in the app's files and loads it back. The constructor is private, so instances
 * come only from those two nested classes.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of tracks and the modes it plays in. Track types in the *_track_types arrays:
 * "audio" a file (bundled asset or http URL), "live" a live stream URL, "playlist" an M3U or PLS
 * file (bundled asset or http URL) that PlaylistExpander.setTracks replaces by the tracks it lists.
 */
public class Playlist {
	private static final String TAG = "Playlist";
	/**
	 * Counts every Playlist constructed in the process, and logState writes the count to the debug
	 * log.
	 */
	private static int builtCount;

	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum Placement { AUTOMATIC }

	/** MANUAL: the user asks for the next track; AUTOMATIC: the current track has ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public String id, name, folder, author, category, imageUrl, sourceUrl;
	public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State state = AudioService.State.Stopped;
	/**
	 * -1 means there is no current track, and getCurrentItem then returns null.
	 */
	public int currentIndex = -1;
	public long currentPosition;
	/**
	 * Copied in the constructor and never changed afterwards, so order stays a full permutation of
	 * its indices.
	 */
	private final List<AudioItem> items;
	/** The shuffled play order: a permutation of the item indices. */
	private int[] order;

	private Playlist(List<AudioItem> items) {
		this.items = new ArrayList<>(items);
		// currentIndex is still -1 here, so this is a plain random order. build and load set the
		// index and then reshuffle again.
		reshuffle();
		builtCount++;
	}

	/** True when an entry of the arrays is a playlist file to expand. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesArrayRes);
		String[] files = res.getStringArray(filesArrayRes);
		// The loop stops at the shorter array, so a type without a matching file entry is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// An empty file entry does not count, even when its type is playlist.
			if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.PLAYLIST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	public static void logState() {
		Log.d(TAG, "playlists built: " + builtCount);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * No range check and no reshuffle. With an invalid index, next moves to play position 0 and
	 * previous moves to the last position.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return (item == null) ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) return i;
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) return i;
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Two distinct objects count as the same playlist when they share a non-null id. A null id
		// matches only the same instance.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	public boolean isSameInstance(Playlist other) {
		return other == this;
	}

	/** Same track uris in the same order. */
	public boolean isSameTracks(Playlist other) {
		// Only uris are compared, position by position. TextUtils.equals treats two null uris as
		// equal.
		if (other == null || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) return false;
		}
		return true;
	}

	/** Makes a new shuffled order; the current track comes first so the rest all follow it. */
	public void reshuffle() {
		List<Integer> list = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) list.add(i);
		Collections.shuffle(list);
		// For example, items 0 to 3 with currentIndex 2 might shuffle to [3,2,0,1]. Moving 2 to
		// the front gives [2,3,0,1], so next plays 3, 0 and 1 before wrapping.
		if (isValidIndex(currentIndex)) {
			// Integer.valueOf makes remove take the value rather than the position.
			list.remove(Integer.valueOf(currentIndex));
			list.add(0, currentIndex);
		}
		order = new int[list.size()];
		for (int i = 0; i < order.length; i++) order[i] = list.get(i);
	}

	private boolean shuffled() {
		return shuffleMode == PlaylistMode.SHUFFLE;
	}

	/** Position of an index in the play order, -1 for none. */
	private int positionOf(int index) {
		if (!isValidIndex(index)) return -1;
		if (!shuffled()) return index;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) return i;
		}
		return -1;
	}

	private void moveTo(int position) {
		// The position is reset so that the new track starts from its beginning.
		currentIndex = shuffled() ? order[position] : position;
		currentPosition = 0;
	}

	/**
	 * Moves to the next track in play order. MANUAL always moves and wraps; AUTOMATIC keeps the
	 * track for ONE_TRACK, wraps for ALL_TRACKS and returns false after the last track for OFF.
	 */
	public boolean next(AdvanceMode mode) {
		int n = size();
		if (n == 0) return false;
		int position = positionOf(currentIndex);
		// ONE_TRACK replays only when there is a valid current track. With position -1 it falls
		// through to the first track in play order.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && position >= 0) {
			currentPosition = 0;
			return true;
		}
		position++;
		// For example, with 4 items in SEQUENTIAL order and currentIndex 3, position becomes 4.
		// AUTOMATIC with OFF returns false and keeps index 3, while MANUAL wraps to 0.
		if (position >= n) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		moveTo(position);
		return true;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public void previous() {
		int n = size();
		if (n == 0) return;
		int position = positionOf(currentIndex);
		// Position 0, or no current track (-1), moves to n - 1, the last track in play order.
		moveTo(position <= 0 ? n - 1 : position - 1);
	}

	private static String at(String[] values, int i) {
		// Returns null past the end, so arrays shorter than files give null titles, descriptions
		// or types.
		return (values != null && i < values.length) ? values[i] : null;
	}

	/**
	 * Reads the whole stream as UTF-8 and always closes it, even when reading throws. It serves
	 * assets, HTTP bodies and the saved JSON.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * Builds a playlist from the resource arrays. setTracks expands playlist entries: an M3U file
	 * (lines not starting with '#', titles from #EXTINF) or a PLS file (FileN=, TitleN=), read from
	 * the assets under path or from an http(s) URL. Entries of a bundled file are asset names under
	 * path or URLs; relative entries of a remote file are resolved against its URL.
	 */
	public static class PlaylistExpander {
		/**
		 * Case-insensitive. "File2=song.mp3" gives the key "File", the number "2" and the value
		 * "song.mp3".
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)\\s*=(.*)");
		/** Reads bundled playlist files; the (id, name) form gets it from whoever expands. */
		public Context context;
		public String path, playlistId, name, author, category, imageUrl, sourceUrl;
		public Placement placement = Placement.AUTOMATIC;
		public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public int currentIndex = -1;
		public long currentPosition;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile because cancel and the state queries can run on another thread while setTracks
		 * is working.
		 */
		private volatile boolean started, finished, cancelled, failed;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		public PlaylistExpander(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		/** Adds the entries of the arrays as they are, without expanding. */
		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Kind.fromType(at(types, i))));
			}
			return this;
		}

		/** Adds the entries, each playlist entry replaced by its tracks; a file that can't be read fails the whole. */
		public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started is set before any I/O so that isRunning is true during expansion. finished
			// is set in finally, so it becomes true on failure as well.
			started = true;
			try {
				// Cancellation is checked between entries. A download already in progress is
				// stopped by cancel's disconnect, which makes readPlaylist throw.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem entry = new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Kind.fromType(at(types, i)));
					if (entry.kind == AudioItem.Kind.PLAYLIST) {
						items.addAll(readPlaylist(entry));
					} else {
						items.add(entry);
					}
				}
			} catch (IOException e) {
				// One unreadable playlist file discards the whole result: failed makes build
				// return null even though earlier items were added.
				Log.w(TAG, "Cannot expand playlist " + playlistId, e);
				failed = true;
			} finally {
				finished = true;
			}
			return this;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			if (failed || cancelled) return null;
			Playlist playlist = new Playlist(items);
			playlist.id = playlistId;
			playlist.name = name;
			playlist.folder = path;
			playlist.author = author;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.sourceUrl = sourceUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// An out-of-range index, such as 5 for three tracks, becomes -1.
			playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
			playlist.currentPosition = currentPosition;
			// Reshuffled after currentIndex is set so that the current track leads the shuffled
			// order.
			playlist.reshuffle();
			return playlist;
		}

		public void cancel() {
			// The flag is set first, and then any connection in flight is closed so that a blocked
			// read fails at once.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Not started yet. */
		public boolean isPending() {
			return !started;
		}

		/** Started and not finished. */
		public boolean isRunning() {
			return started && !finished;
		}

		private List<AudioItem> readPlaylist(AudioItem entry) throws IOException {
			String text;
			URL base = null;
			if (entry.isWebUrl()) {
				HttpURLConnection c = (HttpURLConnection) new URL(entry.uri.trim()).openConnection();
				// Published before connecting so that cancel on another thread can disconnect it.
				// It is cleared again in finally.
				connection = c;
				try {
					c.setConnectTimeout(15000);
					c.setReadTimeout(15000);
					// This check catches a cancel that ran before the connection was published,
					// when cancel had nothing to disconnect.
					if (cancelled) throw new IOException("cancelled");
					int code = c.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + entry.uri);
					// Read after the response, so it is the URL the file was actually served from
					// after redirects, and relative entries resolve against it.
					base = c.getURL();
					text = read(c.getInputStream());
				} finally {
					connection = null;
					c.disconnect();
				}
			} else {
				// Asset entries need a Context, and the (id, name) constructor leaves it null.
				if (context == null) throw new IOException("No context to read the asset " + entry.uri);
				// For example, path "lists" and entry "rock.m3u" open the asset "lists/rock.m3u".
				// With no path, the entry name is used as it is.
				String file = TextUtils.isEmpty(path) ? entry.uri : path + "/" + entry.uri;
				text = read(context.getAssets().open(file));
			}
			return parse(text, base, entry);
		}

		private static List<AudioItem> parse(String text, URL base, AudioItem entry) throws IOException {
			List<AudioItem> tracks = new ArrayList<>();
			// The BOM is removed so that a "[playlist]" header or the first M3U line is still
			// recognised. Lines split on CRLF, CR or LF.
			String[] lines = text.replace("\uFEFF", "").split("\r\n|\r|\n");
			boolean pls = false;
			for (String line : lines) {
				// Only the first non-blank line decides the format: "[playlist]" in any case means
				// PLS, and anything else means M3U.
				if (!line.trim().isEmpty()) {
					pls = line.trim().equalsIgnoreCase("[playlist]");
					break;
				}
			}
			if (pls) {
				// number -> {file, title, length}
				TreeMap<Integer, String[]> entries = new TreeMap<>();
				// A TreeMap keyed by number lists the tracks in numeric order, so File2 written
				// before File1 still yields 1 and then 2.
				for (String line : lines) {
					Matcher m = PLS_LINE.matcher(line.trim());
					if (!m.matches()) continue;
					int number = Integer.parseInt(m.group(2));
					String[] e = entries.get(number);
					if (e == null) entries.put(number, e = new String[3]);
					// Slot 0 holds the file, 1 the title and 2 the length. A repeated key
					// overwrites the earlier value.
					e[m.group(1).equalsIgnoreCase("file") ? 0 : m.group(1).equalsIgnoreCase("title") ? 1 : 2] = m.group(3).trim();
				}
				for (String[] e : entries.values()) {
					// Numbers that have a title but no File are skipped. A length that starts with
					// "-", such as "-1", marks the entry as live.
					if (!TextUtils.isEmpty(e[0])) tracks.add(track(e[0], e[1], e[2] != null && e[2].startsWith("-"), base, entry));
				}
			} else {
				String title = null;
				boolean live = false;
				for (String raw : lines) {
					String line = raw.trim();
					// "#EXTINF:-1,Radio One" gives the title "Radio One" and live true, while
					// "#EXTINF:215,Song" gives live false.
					if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
						int comma = line.indexOf(',');
						title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
						// The duration is not parsed; only its sign is checked.
						live = line.substring(8).trim().startsWith("-");
					} else if (!line.isEmpty() && !line.startsWith("#")) {
						tracks.add(track(line, title, live, base, entry));
						// The title and live mark apply only to the next uri line and are reset
						// after it.
						title = null;
						live = false;
					}
				}
			}
			return tracks;
		}

		/** A listed track; a length of -1 on a URL marks a live stream. Untitled tracks take their file name. */
		private static AudioItem track(String uri, String title, boolean live, URL base, AudioItem entry) throws IOException {
			// Resolved only for remote files. "song.mp3" in a file served from a/lists/x.m3u
			// becomes a/lists/song.mp3, and an absolute URL stays as it is.
			if (base != null) uri = new URL(base, uri).toString();
			// "a/b/song.mp3" gives the title "song.mp3", and a uri with no slash is used whole.
			if (TextUtils.isEmpty(title)) title = uri.substring(uri.lastIndexOf('/') + 1);
			// Listed tracks inherit the description of the playlist entry they came from.
			AudioItem item = new AudioItem(uri, title, entry.description, AudioItem.Kind.AUDIO);
			// A live mark on a uri that is not a web URL, such as an asset name, is ignored.
			if (live && item.isWebUrl()) item.kind = AudioItem.Kind.LIVE;
			return item;
		}
	}

	/** Saves a playlist as JSON in the app's files and loads it back. */
	public static class PlaylistLoader {
		public enum State { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that other threads can read the state while a load or save runs.
		 */
		public volatile State state = State.PENDING;
		public long savedTime;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		private boolean begin(State next) {
			// Once the state is CANCELLED, no load or save starts.
			if (state == State.CANCELLED) return false;
			state = next;
			return true;
		}

		private void end(State next) {
			// A CANCELLED state set during the work is kept rather than overwritten with DONE or
			// FAILED.
			if (state != State.CANCELLED) state = next;
		}

		/** Reads fileName from the app's files; FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			if (!begin(State.LOADING)) return;
			try {
				JSONObject json = new JSONObject(read(context.openFileInput(fileName)));
				// When cancelled after reading, it returns without a playlist and the state stays
				// CANCELLED.
				if (isCancelled()) return;
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					// An unknown kind name makes valueOf throw IllegalArgumentException, which is
					// reported below as a bad file.
					AudioItem item = new AudioItem(str(o, "uri"), str(o, "title"), str(o, "description"), AudioItem.Kind.valueOf(o.getString("kind")));
					item.artist = str(o, "artist");
					item.album = str(o, "album");
					item.year = str(o, "year");
					items.add(item);
				}
				Playlist p = new Playlist(items);
				p.id = str(json, "id");
				p.name = str(json, "name");
				p.folder = str(json, "folder");
				p.author = str(json, "author");
				p.category = str(json, "category");
				p.imageUrl = str(json, "imageUrl");
				p.sourceUrl = str(json, "sourceUrl");
				// Missing or null modes keep the Playlist defaults, SEQUENTIAL and OFF.
				if (!json.isNull("shuffleMode")) p.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
				if (!json.isNull("repeatMode")) p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// A missing currentIndex means there is no current track. currentPosition defaults
				// to 0.
				p.currentIndex = json.optInt("currentIndex", -1);
				p.currentPosition = json.optLong("currentPosition");
				p.reshuffle();
				// savedTime is required, and a file without it fails as a bad file.
				savedTime = json.getLong("savedTime");
				playlist = p;
				end(State.DONE);
			} catch (JSONException | IllegalArgumentException e) {
				// JSON and enum errors become an IOException after the state is set to FAILED, so
				// callers handle a single exception type.
				end(State.FAILED);
				throw new IOException("Bad playlist file " + fileName, e);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		/** Writes the playlist to fileName in the app's files, with the time it is saved. */
		public void save(Context context, String fileName) throws IOException {
			// Needs a playlist, either passed to the constructor or set by an earlier load.
			if (!begin(State.SAVING)) return;
			try {
				long now = System.currentTimeMillis();
				Playlist p = playlist;
				JSONObject json = new JSONObject();
				json.put("savedTime", now);
				json.put("id", p.id);
				json.put("name", p.name);
				json.put("folder", p.folder);
				json.put("author", p.author);
				json.put("category", p.category);
				json.put("imageUrl", p.imageUrl);
				json.put("sourceUrl", p.sourceUrl);
				// A null value removes the key from the JSON, and load treats a missing key as
				// null and keeps the default.
				json.put("shuffleMode", p.shuffleMode == null ? null : p.shuffleMode.name());
				json.put("repeatMode", p.repeatMode == null ? null : p.repeatMode.name());
				json.put("currentIndex", p.currentIndex);
				json.put("currentPosition", p.currentPosition);
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					JSONObject o = new JSONObject();
					o.put("uri", item.uri);
					o.put("title", item.title);
					o.put("description", item.description);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("kind", item.kind.name());
					array.put(o);
				}
				json.put("items", array);
				// MODE_PRIVATE replaces any earlier file with the same name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				// savedTime changes only after the write has succeeded.
				savedTime = now;
				end(State.DONE);
			} catch (JSONException e) {
				end(State.FAILED);
				throw new IOException("Cannot write playlist " + fileName, e);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		private static String str(JSONObject json, String key) {
			// JSON null or a missing key gives null. Any other value becomes a string, so the
			// number 2019 gives "2019".
			return json.isNull(key) ? null : json.optString(key);
		}

		/** The loaded playlist. */
		public Playlist toPlaylist(Context context) {
			// null until load succeeds, unless the constructor was given a playlist.
			return playlist;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.LOADING || state == State.SAVING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean hasFailed() {
			return state == State.FAILED;
		}
	}
}
