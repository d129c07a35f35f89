package com.lorlevel.nbagain.kompakdev;

/**
 * Handles results and errors of one audio load for the given item.
 */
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
    public final void onStopped(String response, int status) {
        // Only statuses -3 and -1 keep the response; any other error leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = response;
        }
    }
}
