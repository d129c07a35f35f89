/*
 * An IntentService that runs queued download requests one at a time on its worker thread.
 * onStartCommand sees every Intent first, on the main thread. There it puts CANCEL URIs in the
 * shared cancelled set and disconnects the running connection when the URI matches. onHandleIntent
 * then either clears a CANCEL entry or calls download, which publishes runningUri and
 * runningConnection for that match. The worker checks isCancelled before connecting, after every
 * read and after the loop. Every outcome is sent as a local broadcast that create builds from the
 * request's extras.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries all extras of its request. The file is
 * written under TO_PATH + ".part" and renamed when complete, so TO_PATH only ever holds a whole
 * download.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.lorlevel.nbagain.kompakdev.";
    /**
     * A CANCEL intent names its URI in the FROM_URI extra and covers every earlier request for
     * that URI, whether queued or running.
     */
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

    /**
     * URIs to cancel. CANCEL is acted on in onStartCommand, on the main thread, because
     * onHandleIntent would see it only after the queued downloads. The CANCEL request is still
     * queued and removes its URI again when its turn comes, so only downloads requested before it
     * are cancelled.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Written by the worker thread and read on the main thread in onStartCommand, so it is
     * volatile.
     */
    private volatile String runningUri;
    private volatile URLConnection runningConnection;
    /**
     * Set on destroy so the worker's loop stops at its next read and reports CANCELLED.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (uri != null) {
                cancelled.add(uri);
                // A read that waits on a stalled server ends at once when its connection is closed.
                final URLConnection connection = runningConnection;
                // Only the running download of the same URI is disconnected. The disconnect runs
                // on a new thread so the main thread does not wait on the socket.
                if (uri.equals(runningUri) && connection instanceof HttpURLConnection)
                    new Thread(((HttpURLConnection) connection)::disconnect).start();
            }
        }
        // Handing the CANCEL intent on queues it as well, so onHandleIntent later takes its URI
        // out of cancelled again.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String from = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // After this removal, a later request for the same URI downloads normally.
            cancelled.remove(from);
            return;
        }

        try {
            download(intent, from);
        } finally {
            // Cleared after every request, even when download throws, so a later CANCEL is never
            // matched against a finished download.
            runningUri = null;
            runningConnection = null;
        }
    }

    private boolean isCancelled(String from) {
        return destroyed || cancelled.contains(from);
    }

    private void download(Intent intent, String from) {
        String to = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        // Missing extras end in ERROR before any network access.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcastError(intent, "No URI or path to download");
            return;
        }
        // A request that was cancelled while still queued ends here, before any connection is
        // made.
        if (isCancelled(from)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(to);
        // OVERWRITE defaults to false, so an existing target is left alone and the request fails
        // unless the caller asks to overwrite.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcastError(intent, "File already exists: " + to);
            return;
        }

        // runningUri is set before connecting, and runningConnection follows once the connection
        // object exists. A CANCEL between the two only marks the set, and the next isCancelled
        // check sees it.
        runningUri = from;
        broadcast(intent, "DOWNLOADING");

        File part = new File(to + ".part");
        try {
            URLConnection connection = new URL(from).openConnection();
            // Published before getResponseCode so that a CANCEL can disconnect while the connect
            // or the first response is still waiting.
            runningConnection = connection;
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            // Only HTTP connections get the status check; other URL schemes go straight to
            // reading.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any code but 200 ends as ERROR, and the message carries the code, the reason
                // text and the URI.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    broadcastError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + from);
                    http.disconnect();
                    return;
                }
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Both sides are lowercased, so "Text/HTML; charset=utf-8" matches a refused
                // "text/html".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String r : refused) {
                    if (mime.equals(r.toLowerCase(Locale.US))) {
                        broadcastError(intent, "Unacceptable content type " + type + ": " + from);
                        if (connection instanceof HttpURLConnection)
                            ((HttpURLConnection) connection).disconnect();
                        return;
                    }
                }
            }

            // -1 when the server does not say; reported as 0.
            long total = connection.getContentLength();
            // done counts the bytes written to the .part file. lastReport starts at 0, so the
            // first chunk always sends a PROGRESS report.
            long done = 0;
            long lastReport = 0;
            boolean stopped = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                // Cancellation is checked after each read and before writing, so the chunk just
                // read is dropped. A disconnect from onStartCommand makes the read throw instead,
                // and the catch handles that.
                while ((n = in.read(buffer)) >= 0) {
                    if (isCancelled(from)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // For example, chunks read at 0, 200 and 600 ms after the first report send
                    // only one more report, at 600 ms. The last bytes may never get a PROGRESS
                    // report of their own before DOWNLOADED.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        // An unknown length of -1 is sent as 0, so receivers treat a total of 0 as
                        // unknown.
                        broadcastProgress(intent, done, Math.max(total, 0));
                    }
                }
            } finally {
                // Both streams are closed even when a read throws, and the output is closed before
                // the rename sees the .part file.
                out.close();
                in.close();
            }

            // The second check catches a cancel or destroy that arrived after the last read
            // returned.
            if (stopped || isCancelled(from)) {
                part.delete();
                broadcast(intent, "CANCELLED");
            } else if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, "Unable to write " + to);
            } else {
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Any IOException removes the .part file. An exception caused by a cancel, such as the
            // disconnect from onStartCommand, is reported as CANCELLED rather than ERROR.
            part.delete();
            if (isCancelled(from))
                broadcast(intent, "CANCELLED");
            else
                broadcastError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /**
     * The action is PREFIX + "FileDownloader.broadcast." + name, for example ending in
     * broadcast.DOWNLOADED. The category is DEFAULT, and every request extra is copied so
     * receivers can match on FROM_URI or TO_PATH.
     */
    private Intent create(Intent request, String name) {
        Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null)
            broadcast.putExtras(request.getExtras());
        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(create(request, name));
    }

    /**
     * PROGRESS adds the byte counts as long extras.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = create(request, "PROGRESS");
        broadcast.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        broadcast.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * ERROR adds the text under ERROR_MESSAGE.
     */
    private void broadcastError(Intent request, String message) {
        Intent broadcast = create(request, "ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
