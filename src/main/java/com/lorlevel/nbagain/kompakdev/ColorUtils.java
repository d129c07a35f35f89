/*
 * Two static helpers read the app's label. getLabelRes takes the resource id from the application
 * info, and getLabel turns an id into text.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;

/**
 * Despite its name, what the screens take from here is only the label of their fallback share
 * text ("Listening to %s" when nothing plays): the app's name.
 */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The resource id of the app's label. */
	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The text of the label resource id. */
	public static String getLabel(Context context, int labelRes) {
		return context.getString(labelRes);
	}
}
