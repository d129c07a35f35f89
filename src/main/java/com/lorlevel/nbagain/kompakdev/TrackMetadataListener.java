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
	public final void onStopped(String html, int stopFlags) {
		// Only stop flags -3 and -1 keep the returned HTML in audio.lastBadHtml; other flags
		// change nothing.
		if (stopFlags == -3 || stopFlags == -1) {
			audio.lastBadHtml = html;
		}
	}
}
