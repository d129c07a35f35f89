/*
 * IntentService runs onHandleIntent for each intent in turn on one worker thread. The handler
 * reads the extras, and setRingtone picks the target folder and the MediaStore values. copy then
 * streams the track from an asset or over HTTP into that target, and the resulting content Uri
 * becomes the default sound. From Android Q on, MediaStore creates the file and the copy is
 * written through its Uri. Before Q, the file is written directly and then registered. Every
 * outcome, failure included, ends in exactly one local broadcast.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm: copies it (a bundled asset under
 * AUDIO_FOLDER, or a remote file) into the shared folder for that kind of sound, registers the
 * copy with MediaStore and makes it the default for RINGTONE_TYPE (a RingtoneManager type).
 * The outcome is broadcast locally as RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.lorlevel.nbagain.kompakdev.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.lorlevel.nbagain.kompakdev.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.lorlevel.nbagain.kompakdev.SetRingtoneService.ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = "com.lorlevel.nbagain.kompakdev.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.lorlevel.nbagain.kompakdev.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Any type other than notification or alarm goes to the ringtones folder but is still
        // passed unchanged to setActualDefaultRingtoneUri.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setRingtone(item, folder, type);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // Intent filtering requires every category on the intent to be in the receiver's filter,
        // so receivers must list DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setRingtone(AudioItem item, String folder, int type) throws IOException {
        if ((item == null) || (item.uri == null)) {
            throw new IOException("No track to set");
        }
        // The last segment becomes the file name and the fallback title, e.g. a Uri ending in
        // audio/bell.mp3 gives "bell.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0)) {
            throw new IOException("No file name in " + item.uri);
        }
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: directory = Environment.DIRECTORY_NOTIFICATIONS; break;
            case RingtoneManager.TYPE_ALARM: directory = Environment.DIRECTORY_ALARMS; break;
            default: directory = Environment.DIRECTORY_RINGTONES; break;
        }
        // Passing the name through a file Uri percent-encodes characters such as spaces, which
        // getFileExtensionFromUrl would otherwise reject; "bell.mp3" gives "mp3", and an unknown
        // extension leaves mimeType null, so "audio/mpeg" is used.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(name)).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // At most one of the three flags is true, and clearing IS_MUSIC keeps the copy out of
        // music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the folder and the copy is written through it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // The trailing slash marks the value as a folder under shared storage.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(item, folder, out);
            } catch (IOException | RuntimeException e) {
                // The row that insert created is removed so that a failed copy leaves no empty
                // entry behind.
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // An existing folder is used as it is; mkdirs runs only when it is missing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(item, folder, out);
            } catch (IOException e) {
                // The partly written file is removed before the error is reported.
                file.delete();
                throw e;
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            // A copy set before is registered again, not twice
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            uri = resolver.insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore did not take " + path);
            }
        }
        // This runs last, so the default changes only after the copy is written and registered.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** Copies the track to out. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // An asset is read from folder/uri, e.g. folder "audio" and uri "bell.mp3" give
            // "audio/bell.mp3"; a null or empty folder uses the uri alone.
            if (item.isAsset()) {
                String path = item.uri;
                if ((folder != null) && !"".equals(folder)) {
                    path = folder + "/" + path;
                }
                in = getAssets().open(path);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // Connecting and each read wait at most 15 seconds; a timeout throws an
                // IOException that is reported as ERROR.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, and with a non-empty buffer it never
            // returns 0 before then.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The input is closed and the connection dropped even when the copy fails; out belongs
            // to the caller, which closes it.
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
