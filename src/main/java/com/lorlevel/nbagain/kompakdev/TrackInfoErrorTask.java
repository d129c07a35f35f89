/*
 * Runnable that removes dialog 3 from the given activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.lorlevel.nbagain.kompakdev;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final AndromoActivity audio;
	TrackInfoErrorTask(AndromoActivity audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
