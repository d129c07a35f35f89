/*
 * Base screen that sets up the support action bar once a subclass has supplied its layout, and
 * gives subclasses hooks for toolbar colours, delayed ads and menus. onCreate runs the
 * setContentView() hook before reading getSupportActionBar, so the bar is read once the layout is
 * set. It then asks the abstract getters whether the toolbar shows and whether up navigation is
 * offered. onPostCreate always reports "no swatch", and the up arrow simply closes the screen.
 */
package com.lorlevel.nbagain.kompakdev;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the audio screens. It sets the content view through the setContentView() hook, shows
 * the up arrow when the screen is a detail screen or its parent is reachable, and calls
 * onToolbarSwatchReady once the screen's views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout (calls setContentView(int)). */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called with the toolbar's swatch colour and the colour for text on it; -1 for both when
	 * there is no swatch (the screen then takes its colours from its toolbar theme).
	 */
	protected void onToolbarSwatchReady(int swatch, int textColor) {
	}

	/** Called when a delayed ad may load; there is no ad service (see AdHelper). */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before getSupportActionBar is read, so the action bar is configured
		// against the screen's own layout.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// A detail screen always gets the up arrow. Other screens get it only when a
				// parent screen is reachable. A hidden toolbar shows no arrow at all.
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	/** Runs after the screen's onCreate, so the views it inflated there exist. There is no swatch. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	/** The up arrow goes back to the screen this one was started from. */
	@Override
	public boolean onSupportNavigateUp() {
		// Up acts like back. Finishing returns to whatever screen is below on the stack rather
		// than starting a parent screen.
		finish();
		return true;
	}

	/**
	 * Without an action bar the title still appears, because it is set as the window title
	 * instead.
	 */
	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/** The screens inflate their own items first; both pass false, and the base adds no default items. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultOptions) {
		// Only the menu reaches AppCompatActivity, so the result is whatever its
		// onCreateOptionsMenu gives for that menu.
		return super.onCreateOptionsMenu(menu);
	}
}
