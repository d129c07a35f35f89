/*
 * Shows the track-info dialog for one item without loaded metadata. It closes dialog 3, clears the
 * pending task and item, takes title and description from the item, blanks every other field, then
 * shows dialog 2.
 */
package com.lorlevel.nbagain.kompakdev;

final class AudioRefreshTask implements Runnable {
    final Audio476459 audio;
    final AudioItem item;

    AudioRefreshTask(Audio476459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio476459.clearTrackInfoTask(audio);
        Audio476459.clearTrackInfoItem(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio476459.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
