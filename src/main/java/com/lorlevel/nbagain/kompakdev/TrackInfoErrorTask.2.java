package com.lorlevel.nbagain.kompakdev;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio476459 audio;

    TrackInfoErrorTask(Audio476459 audio) {
        this.audio = audio;
    }

    /**
     * Toast.makeText needs a Looper thread, so run this on the UI thread.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
