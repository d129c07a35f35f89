/*
 * FetchTrackInfoTask calls it from onPostExecute with its result.
 */
package com.lorlevel.nbagain.kompakdev;

/**
 * Receives the tags of a track on the main thread; null when the track could not be read.
 */
interface InfoListener {
    void onInfoLoaded(PlaylistInfo info);
}
