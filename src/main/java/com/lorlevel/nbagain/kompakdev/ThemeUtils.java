/*
 * Reads values from the given context's theme by asking obtainStyledAttributes for a one-element
 * attribute array, reading index 0 and recycling the TypedArray afterwards. resolveTheme works
 * differently: it wraps a context so that later lookups through the wrapper see the overlay. The
 * three public colour helpers all go through the private three-argument resolveColorAttr and
 * differ only in which attribute they read and which fallback they pass.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads theme attributes: referenced resources (such as a theme overlay) and colours. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id the theme attribute attr refers to, or 0 when the theme does not set it. */
	public static int resolveThemeAttr(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			// Index 0 is the only attribute that was requested. A default of 0 is returned when
			// the theme sets no reference.
			return a.getResourceId(0, 0);
		} finally {
			// Recycling in finally returns the TypedArray to its pool even when reading throws.
			a.recycle();
		}
	}

	/** context with the theme (overlay) themeRes applied on top of its own theme. */
	public static Context resolveTheme(Context context, int themeRes) {
		// The wrapper is a new context and the given one is left unchanged, so only lookups made
		// through the returned context see themeRes.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The colour of the theme attribute attr (the default colour of a colour list), 0 when unset. */
	public static int resolveColorAttr(Context context, int attr) {
		return resolveColorAttr(context, attr, 0);
	}

	/** The theme's primary text colour. */
	public static int getThemeColor(Context context) {
		return resolveColorAttr(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallback when the theme does not set one. */
	public static int getAccentColor(Context context, int fallback) {
		return resolveColorAttr(context, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * Every colour lookup funnels through here. The fallback is returned when the attribute is
	 * unset in the theme.
	 */
	private static int resolveColorAttr(Context context, int attr, int fallback) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
