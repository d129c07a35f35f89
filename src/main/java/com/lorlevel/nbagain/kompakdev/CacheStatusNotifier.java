/*
 * Declares only the listener type and has no registration methods of its own.
 */
package com.lorlevel.nbagain.kompakdev;

/**
 * Implemented by the cache service. StatusListener is told of every change to the status or the
 * cached flag of an entry, with the entry's key.
 */
public interface CacheStatusNotifier {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
