/*
 * Checks through the package manager whether the app's manifest declares an activity class, so a
 * caller can tell if a screen may be started. Short names get the app's package as prefix first.
 */
package com.lorlevel.nbagain.kompakdev;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/** Tells whether an activity class is declared by this app, i.e. whether a screen can go to it. */
public class ActivityHelper {

	public ActivityHelper() {
	}

	/**
	 * className is a full class name, or one relative to the app's package ("Name" or ".Name").
	 * True when the app's manifest declares that activity.
	 */
	public boolean isReachable(Activity activity, String className) {
		if (className == null || className.length() == 0) {
			return false;
		}
		String packageName = activity.getPackageName();
		// Relative names are widened with the app's package. With package "a.b", both ".Foo" and
		// "Foo" become "a.b.Foo", while "x.Foo" already has a dot and is used as it stands.
		if (className.startsWith(".")) {
			className = packageName + className;
		} else if (className.indexOf('.') < 0) {
			className = packageName + "." + className;
		}
		try {
			// The lookup throws NameNotFoundException for an undeclared class, and that becomes
			// false; no flags are passed because only the lookup's success matters.
			activity.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
