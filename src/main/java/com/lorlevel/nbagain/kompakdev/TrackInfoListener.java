package com.lorlevel.nbagain.kompakdev;

/**
 * Fired when the track info lookup has finished
 */

final class TrackInfoListener implements InfoListener {
	final Audio476442 audio;
    final AudioItem item;
    TrackInfoListener(Audio476442 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(PlaylistInfo result) {
		// Dismisses dialog 3 and clears the pending track info task before filling the fields,
		// so dialog 2 is shown once for this result.
		audio.removeDialog(3);
		Audio476442.clearTrackInfoTask(audio);

		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

        Audio476442.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
        Audio476442.clearTrackInfoItem(audio);
		audio.showDialog(2);
	}
}
