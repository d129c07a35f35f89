/*
 * Adds one helper to AsyncTask, readBytes, which the subclasses use to read a fixed-size head of a
 * response.
 */
package com.lorlevel.nbagain.kompakdev;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Base of the cancellable track info lookups. The screens keep the running one in a field of
 * this type and cancel it when the progress dialog is cancelled; a cancelled task never calls
 * its listener (AsyncTask then runs onCancelled instead of onPostExecute).
 */
abstract class ItemTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads up to count bytes; the array is shorter when the stream ends first.
     */
    static byte[] readBytes(InputStream in, int count) throws IOException {
        // A negative count gives an empty array without reading anything.
        byte[] buffer = new byte[Math.max(count, 0)];
        int total = 0;
        int read;
        // The loop stops when the buffer is full or read returns 0 or -1. For example, a count of
        // 10 on a 6-byte stream returns 6 bytes.
        while ((total < buffer.length) && ((read = in.read(buffer, total, buffer.length - total)) > 0)) {
            total += read;
        }
        return (total < buffer.length) ? Arrays.copyOf(buffer, total) : buffer;
    }
}
