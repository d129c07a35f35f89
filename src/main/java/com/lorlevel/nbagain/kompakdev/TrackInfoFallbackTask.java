/*
 * When run, it removes dialog 3 and clears the activity's pending track info task and item. It
 * then fills the track info fields from this item's title and description, with artist, album,
 * year and shoutcast left empty, marks the info as showing and opens dialog 2.
 */
package com.lorlevel.nbagain.kompakdev;

/**
 * Fallback runnable for track info loading
 */

final class TrackInfoFallbackTask implements Runnable {
	final Audio476442 audio;
    final AudioItem item;
    TrackInfoFallbackTask(Audio476442 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
        Audio476442.clearTrackInfoTask(audio);
        Audio476442.clearTrackInfoItem(audio);

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

        Audio476442.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
