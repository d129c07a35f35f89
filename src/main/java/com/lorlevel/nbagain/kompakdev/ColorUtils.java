package com.lorlevel.nbagain.kompakdev;

import android.content.Context;

/** The app's default colour and a readable name for a colour. */
public final class ColorUtils {

	private ColorUtils() {
	}

	/** The theme's primary colour. */
	public static int getDefaultColor(Context context) {
		return ThemeUtils.resolveColorAttr(context, R.attr.colorPrimary);
	}

	/** The colour as #RRGGBB (its alpha left out). */
	public static String getColorName(Context context, int color) {
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
