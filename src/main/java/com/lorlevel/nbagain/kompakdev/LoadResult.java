/*
 * An immutable holder that MetadataTask.parse builds from the six numbers and the title of a
 * status line. The numbers are package-private fields that are read directly, and the title goes
 * through a getter that never returns null.
 */
package com.lorlevel.nbagain.kompakdev;

/**
 * A live stream server's status, as its SHOUTcast 7.html line gives it. empty() is one shared
 * instance, meaning no status is known; the screens compare against it by identity.
 */
final class LoadResult {
    /**
     * Every count and the status are 0 here and the title is "", so values alone can't tell it
     * apart from a real offline line. Only identity can.
     */
    private static final LoadResult EMPTY = new LoadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server has a source (the stream is online). */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LoadResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so callers of getSongTitle need no null check.
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /** The current song title, "" when none. */
    String getSongTitle() {
        return songTitle;
    }
}
