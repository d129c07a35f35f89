/*
 * Runs on an AsyncTask thread with the track URL as its only parameter. doInBackground reads a
 * 10-byte ID3v2 header and asks PlaylistInfo.tagSize for the tag length. It reads at most
 * MAX_TAG_SIZE bytes of the tag, and PlaylistInfo.fromTags combines what was read. A second
 * connection for the 128-byte tail is opened only when that result is incomplete. onPostExecute
 * hands the result to the listener, or null after any IOException.
 */
package com.lorlevel.nbagain.kompakdev;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the tags of a remote track: the ID3v2 tag from the head of the file and, when that
 * leaves a field empty, the ID3v1 tag from its last 128 bytes (a Range request; a server that
 * ignores Range is not asked for the whole file). The listener gets null when the file can't
 * be read.
 */
final class FetchTrackInfoTask extends ItemTask<String, PlaylistInfo> {
    private static final int TIMEOUT = 15000;

    private final InfoListener listener;

    FetchTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = open(params[0]);
            InputStream in = connection.getInputStream();
            byte[] header = readBytes(in, 10);
            int size = PlaylistInfo.tagSize(header);
            // A negative size from tagSize skips the tag body and leaves tag as null for fromTags.
            byte[] tag = (size >= 0) ? readBytes(in, Math.min(size, PlaylistInfo.MAX_TAG_SIZE)) : null;
            // Drops the rest of the file
            connection.disconnect();
            PlaylistInfo info = PlaylistInfo.fromTags(header, tag, null);
            // The tail request is skipped once the task is cancelled, because a cancelled task's
            // result never reaches the listener.
            if (info.isIncomplete() && !isCancelled()) {
                connection = open(params[0]);
                connection.setRequestProperty("Range", "bytes=-128");
                // Any response code other than 206 keeps the result built from the head alone.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    info = PlaylistInfo.fromTags(header, tag, readBytes(connection.getInputStream(), 128));
                }
            }
            return info;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Both timeouts are 15 s, so a stalled server ends the task through an IOException and null
     * instead of holding the thread.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        listener.onInfoLoaded(info);
    }
}
