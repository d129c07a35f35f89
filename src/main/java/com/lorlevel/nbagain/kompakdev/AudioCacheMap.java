/*
 * Thread-safe map from a track key to its CacheItem, used by the cache services and the player to
 * learn whether a track has a downloaded file and where it is. Accessors synchronize on the map.
 * The setters create an empty entry on demand through entry(), while the getters return defaults
 * without adding one. Changes of status or of the cached flag go to statusListener. Replacing a
 * file name deletes the old file in the background and reports to deleteListener. toJson, writeTo
 * and readFrom persist the map as one JSON object through AtomicFile.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.AtomicFile;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache entries by key (the track's URI). The downloaded files live in one folder, getDirectory;
 * an entry holds only its file's name. The map is written to and read from a file as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * A single shared instance with no delete listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The folder that holds the cache folder. setBaseDirectory sets it from a context; until then
     * it is the app's cache folder on the shared storage, the path Context.getExternalCacheDir gives.
     */
    private static File baseDirectory;

    /**
     * Both listeners are public and read at the moment of use without locking, so one set later
     * applies to later changes only.
     */
    public DeleteListener deleteListener;
    public CacheStatusNotifier.StatusListener statusListener;

    /**
     * Guarded by this map's monitor. Each item stores only a file name, which is resolved against
     * getDirectory.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The app's cache folder on the shared storage while it is mounted, else its internal one.
     */
    public static void setBaseDirectory(Context context) {
        // getExternalCacheDir can return null even while storage is mounted, so the internal cache
        // folder is the fallback in both cases.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : null;
        baseDirectory = dir != null ? dir : context.getCacheDir();
    }

    static File getBaseDirectory() {
        if (baseDirectory != null)
            return baseDirectory;
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorlevel.nbagain.kompakdev/cache");
    }

    public String getDirectory() {
        // Only the path is built; the folder is not created here.
        return new File(getBaseDirectory(), "audio").getPath();
    }

    /**
     * A new file name for the key: its hash, the time and the extension of the URI's last segment,
     * e.g. "1a2b3c4d_1700000000000.mp3".
     */
    public String createFilename(String key) {
        // The extension is kept only when it is a dot followed by 1 to 5 letters or digits:
        // "a/track.flac" keeps ".flac", while "a/file.backup" and "a/name" get none. The hash can
        // be negative, and toHexString then gives its two's-complement form. The millisecond time
        // makes repeated names for one key differ.
        String segment = Uri.parse(key).getLastPathSegment();
        String ext = "";
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            ext = segment.substring(segment.lastIndexOf('.'));
            if (!ext.matches("\\.[A-Za-z0-9]{1,5}"))
                ext = "";
        }
        return Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis() + ext;
    }

    /**
     * Callers must already hold the map's lock. Unlike the getters, this adds the entry when it is
     * missing.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        // A present item is returned as the live object, so changing it directly bypasses the
        // listeners.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * The full path of the key's file, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // Missing entries and empty names both give "" rather than null, which callers test with
        // length().
        if (item == null || item.filePath == null || item.filePath.length() == 0)
            return "";
        return new File(getDirectory(), item.filePath).getPath();
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = entry(key);
        // Only a real change notifies. Setting the same status again is silent.
        if (item.status != status) {
            item.status = status;
            notifyChanged(key, item);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        CacheItem item = entry(key);
        if (item.cached != cached) {
            item.cached = cached;
            notifyChanged(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        // Progress changes are stored without notifying anyone.
        entry(key).progress = progress;
    }

    /**
     * A new name means a file not there yet: the entry is no longer cached, and the file of the
     * old name is deleted, with the result going to the deleteListener.
     */
    public synchronized void setFilename(final String key, String filename) {
        CacheItem item = entry(key);
        // An unchanged name keeps the entry, including its cached flag.
        if (filename.equals(item.filePath))
            return;

        // The old path must be resolved before filePath is replaced, because getPath reads the
        // entry's current name.
        final String oldPath = getPath(key);
        item.filePath = filename;
        // The re-entrant lock lets setCached run here. It notifies only if the entry had been
        // cached.
        setCached(key, false);

        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            // The old file is deleted off the calling thread. deleteListener is read when the
            // result arrives, not when the delete starts.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean result) {
                    if (deleteListener != null)
                        deleteListener.onDeleteResult(key, oldPath, result);
                }
            }).execute(oldPath);
        }
    }

    /**
     * Takes in the other map's entries. Where both have the key, this map's entry is kept only if
     * it is cached and the other's is not.
     */
    public void merge(AudioCacheMap other) {
        // A merge with itself would only rewrite the same entries, so it is skipped along with
        // null.
        if (other == null || other == this)
            return;

        Map<String, CacheItem> others;
        // The other map is copied under its own lock and this one is filled under its own. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            others = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // The other's entry wins when this map lacks the key, when this entry is not
                // cached, or when both are cached. Only a cached entry here facing an uncached one
                // survives. The winning CacheItem object is then shared by both maps.
                if (mine == null || !mine.cached || e.getValue().cached)
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    private void notifyChanged(String key, CacheItem item) {
        // Called from synchronized setters, so the listener runs while this map's lock is held.
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.status);
    }

    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("cached", item.cached);
            // A missing name is saved as "", and readFrom gives it back as "".
            entry.put("file", item.filePath == null ? "" : item.filePath);
            entry.put("status", item.status.name());
            entry.put("progress", item.progress);
            json.put(e.getKey(), entry);
        }
        return json.toString();
    }

    /**
     * Writes the map to the file in one step: a failed write leaves the old file in place.
     */
    public void writeTo(File file) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        try {
            // toJson holds the map's lock only while the string is built, not during the file
            // write.
            out.write(toJson().getBytes(StandardCharsets.UTF_8));
            atomicFile.finishWrite(out);
        } catch (IOException | JSONException e) {
            // failWrite drops the partial new file. JSON errors are wrapped too, so callers handle
            // a single IOException.
            atomicFile.failWrite(out);
            throw new IOException("Unable to write " + file + ": " + e.getMessage(), e);
        }
    }

    /**
     * Reads a map written by writeTo. A missing file throws FileNotFoundException.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        byte[] data = new AtomicFile(file).readFully();
        try {
            JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value that is not a JSON object makes the whole read fail.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = CacheItem.empty();
                // Absent fields fall back to defaults: cached false, file "", status NONE,
                // progress 0.
                item.cached = entry.optBoolean("cached");
                item.filePath = entry.optString("file");
                // An unknown status name throws IllegalArgumentException, which is reported below
                // as an IOException.
                item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
                item.progress = entry.optInt("progress");
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unable to read " + file + ": " + e.getMessage(), e);
        }
    }
}
