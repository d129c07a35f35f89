/*
 * Fills the track-info fields of an Audio476459 when playlist info for one item arrives, then
 * closes dialog 3 and shows dialog 2. Artist, album and year come from the info, or are blank when
 * it is null; title and description always come from the item.
 */
package com.lorlevel.nbagain.kompakdev;

final class AudioInfoCallback implements InfoListener {
    final Audio476459 audio;
    final AudioItem item;

    AudioInfoCallback(Audio476459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(PlaylistInfo pi) {
        audio.removeDialog(3);
        Audio476459.clearTrackInfoTask(audio);
        audio.trackInfoTitle = item.title;
        if (pi != null) {
            audio.trackInfoArtist = pi.artist;
            audio.trackInfoAlbum = pi.album;
            audio.trackInfoYear = pi.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio476459.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio476459.clearTrackInfoItem(audio);
        audio.showDialog(2);
    }
}
