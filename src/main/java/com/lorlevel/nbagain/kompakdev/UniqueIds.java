/*
 * Hands out ints from one shared atomic counter, so concurrent callers get distinct values
 * starting at 1.
 */
package com.lorlevel.nbagain.kompakdev;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide increasing ids, e.g. PendingIntent request codes. */
public class UniqueIds {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		return last.incrementAndGet();
	}
}
