/*
 * Reads the player mode from the default shared preferences and falls back to STREAM.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public class PodcastPreferences {
	static final String KEY_PLAYER_MODE = "com.lorlevel.nbagain.kompakdev.PLAYER_MODE";

	/** The stored mode's name, STREAM when the key is absent or names no mode. */
	public static PlayerMode getPlayerMode(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name());
		// Names must match exactly, case included; an unknown stored value falls back to STREAM
		// instead of throwing as valueOf would.
		for (PlayerMode mode : PlayerMode.values()) {
			if (mode.name().equals(name)) {
				return mode;
			}
		}
		return PlayerMode.STREAM;
	}
}
