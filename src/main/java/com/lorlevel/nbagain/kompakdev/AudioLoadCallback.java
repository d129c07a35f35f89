/*
 * Passes a metadata task's results for one AudioItem back to an Audio476459: loaded metadata goes
 * to handleTrackMetadata, and a stopped task may record its URI.
 */
package com.lorlevel.nbagain.kompakdev;

final class AudioLoadCallback implements MetadataTask.LoadListener {
    final Audio476459 audio;
    final AudioItem item;

    AudioLoadCallback(Audio476459 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(LoadResult loadResult) {
        Audio476459.handleTrackMetadata(audio, item, loadResult);
    }

    @Override
    public final void onStopped(String uri, int status) {
        // Only STATUS_BAD_PAGE and STATUS_NO_PAGE keep the URI; any other error leaves
        // lastBadStatusUri unchanged.
        if (status == MetadataTask.STATUS_BAD_PAGE || status == MetadataTask.STATUS_NO_PAGE) {
            audio.lastBadStatusUri = uri;
        }
    }
}
