package com.lorlevel.nbagain.kompakdev;

/**
 * Receives the results of loading track metadata
 */

final class TrackMetadataListener implements MetadataTask.LoadListener {
	final Audio476442 audio;
    final AudioItem item;
    TrackMetadataListener(Audio476442 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(LoadResult lr) {
		Audio476442.handleTrackMetadata(audio, item, lr);
	}

	@Override
	public final void onStopped(String uri, int status) {
		// Only STATUS_BAD_PAGE and STATUS_NO_PAGE keep the URI in audio.lastBadStatusUri; other
		// statuses change nothing.
		if (status == MetadataTask.STATUS_BAD_PAGE || status == MetadataTask.STATUS_NO_PAGE) {
			audio.lastBadStatusUri = uri;
		}
	}
}
