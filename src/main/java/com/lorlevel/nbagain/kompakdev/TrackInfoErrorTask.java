package com.lorlevel.nbagain.kompakdev;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio476442 audio;
	TrackInfoErrorTask(Audio476442 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		// Dismisses dialog 3 and reports the failure with a long toast instead of opening the
		// track info dialog.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
