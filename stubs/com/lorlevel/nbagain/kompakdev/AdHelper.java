package com.lorlevel.nbagain.kompakdev;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this project: it loads and shows no ad.
 * The ad container is hidden so the screen keeps no empty space for a banner.
 */
public final class AdHelper {

	private AdHelper() {
	}

	/** Would load a banner into adLayout; the stand-in shows no ad and hides the container. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Would refresh the shown ad; the stand-in has none. */
	public static void refresh() {
	}
}
