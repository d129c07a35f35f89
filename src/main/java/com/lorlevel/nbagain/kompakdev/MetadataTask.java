/*
 * Runs with a stream URL and builds the status page URL from that URL's protocol, host and port
 * with the path /7.html. doInBackground reads at most 8192 bytes, and parse turns the body into a
 * LoadResult. Any failure leaves a STATUS_* code in the status field and returns null.
 * onPostExecute runs on the main thread, reads the streamUri and status that the background thread
 * wrote, and chooses the listener calls from them.
 */
package com.lorlevel.nbagain.kompakdev;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page, SHOUTcast's /7.html on the stream's host and port:
 * "&lt;html&gt;&lt;body&gt;CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE&lt;/body&gt;&lt;/html&gt;".
 * Executed with the stream's URI.
 */
final class MetadataTask extends ItemTask<String, LoadResult> {

    /**
     * Called on the main thread. When no status could be read, onStopped gets the stream URI and
     * the status below, then onMetadataLoaded gets LoadResult.empty().
     */
    interface LoadListener {
        void onMetadataLoaded(LoadResult result);
        void onStopped(String uri, int status);
    }

    /** The server answered, but with no status page (an HTTP error, or not a URL we can ask). */
    static final int STATUS_NO_PAGE = -1;
    /** The server could not be reached or the answer broke off; it may answer another time. */
    static final int STATUS_IO_ERROR = -2;
    /** The page is not the status line. */
    static final int STATUS_BAD_PAGE = -3;

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT = 15000;

    private final LoadListener listener;
    private String streamUri;
    /**
     * Meaningful only when doInBackground returns null. AsyncTask makes the background thread's
     * writes visible to onPostExecute.
     */
    private int status;

    MetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        streamUri = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUri);
            // getPort is -1 when the stream URL names no port, and the page URL then uses the
            // protocol's default port. For example, a stream at port 8000 with path /stream gives
            // /7.html on port 8000.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // A SHOUTcast v1 server sends the page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any response that is not 200, such as a 404 from a server without this page, counts
            // as STATUS_NO_PAGE.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                status = STATUS_NO_PAGE;
                return null;
            }
            // A longer page is cut at 8192 bytes. If the cut falls before </body>, parse finds no
            // match and the result is STATUS_BAD_PAGE.
            String html = new String(readBytes(connection.getInputStream(), 8192), StandardCharsets.UTF_8);
            LoadResult result = parse(html);
            if (result == null) {
                status = STATUS_BAD_PAGE;
            }
            return result;
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so it has to be caught first to count as
            // STATUS_NO_PAGE rather than STATUS_IO_ERROR.
            status = STATUS_NO_PAGE;
        } catch (IOException e) {
            // Timeouts, refused connections and a body that breaks off all end here as
            // STATUS_IO_ERROR.
            e.printStackTrace();
            status = STATUS_IO_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * The status line's values, or null when html is not such a line. The song title is the
     * rest of the line, so it may hold commas.
     */
    static LoadResult parse(String html) {
        // The match is greedy and spans lines, so the group runs up to the last </body> in the
        // text.
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return null;
        }
        // The limit of 7 keeps the commas in the title. For example, "12,1,40,100,30,128,Band -
        // Song, Live" gives six numbers and the title "Band - Song, Live".
        String[] parts = matcher.group(1).split(",", 7);
        // Fewer than seven fields, as in "12,1,40", give null. A trailing comma after six numbers
        // gives seven fields with an empty title, which is accepted.
        if (parts.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            // One non-integer among the first six fields, such as "n/a", rejects the whole line.
            return null;
        }
        return new LoadResult(values[0], values[1], values[2], values[3], values[4], values[5],
                parts[6].trim());
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        // On failure, onStopped is called before onMetadataLoaded(empty), so a listener learns the
        // reason first.
        if (result != null) {
            listener.onMetadataLoaded(result);
        } else {
            listener.onStopped(streamUri, status);
            listener.onMetadataLoaded(LoadResult.empty());
        }
    }
}
