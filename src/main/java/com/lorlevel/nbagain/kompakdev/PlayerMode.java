/*
 * A single-value enum, so STREAM is the only mode a caller can choose.
 */
package com.lorlevel.nbagain.kompakdev;

/** How the player gets a remote track: STREAM plays it from its URL. */
public enum PlayerMode {
	STREAM
}
