/*
 * Holds the service in a WeakReference, so serviceRef.get() returns null once the service has been
 * collected, and clients have to check for that.
 */
package com.lorlevel.nbagain.kompakdev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for a service bound in the same process: the client reads the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
