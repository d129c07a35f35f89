/*
 * Background task that reads three slices of a bundled asset (the first 10 bytes, the tag body
 * after them, and the last 128 bytes) and passes them to PlaylistInfo.fromTags. Reads are
 * positional on a channel over the shared descriptor, so they start at the asset's offset inside
 * the package file. The result, or null after an I/O error, reaches the listener on the main
 * thread through onPostExecute. The descriptor is always closed.
 */
package com.lorlevel.nbagain.kompakdev;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Reads the tags of a bundled track through its AssetFileDescriptor, which it closes. The
 * listener gets null when the asset can't be read.
 */
final class AssetTrackInfoTask extends ItemTask<AssetFileDescriptor, PlaylistInfo> {
    private final InfoListener listener;

    AssetTrackInfoTask(InfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected PlaylistInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor assetFd = params[0];
        try {
            // The descriptor may be the whole package file: read at positions from the asset's
            // start. The stream is not closed, the descriptor belongs to assetFd.
            FileChannel channel = new FileInputStream(assetFd.getFileDescriptor()).getChannel();
            long start = assetFd.getStartOffset();
            long length = assetFd.getLength();
            // A negative length means the asset's length is unknown, so it is taken to run to the
            // end of the file from its start offset.
            if (length < 0) {
                length = channel.size() - start;
            }
            // The header holds at most 10 bytes, and fewer when the asset is shorter. tagSize
            // reads the tag's size from it.
            byte[] header = read(channel, start, (int) Math.min(10, length));
            int size = PlaylistInfo.tagSize(header);
            byte[] tag = null;
            // A negative size means there is no tag to read. The read is capped by MAX_TAG_SIZE
            // and by what follows the header: for a 5000-byte asset whose header claims 8000, at
            // most 4990 bytes are read.
            if (size >= 0) {
                tag = read(channel, start + 10, (int) Math.min(Math.min(size, PlaylistInfo.MAX_TAG_SIZE), length - 10));
            }
            // The trailing block is read only when the asset has at least 128 bytes. For a
            // 1000-byte asset it starts at offset start + 872.
            byte[] tail = (length >= 128) ? read(channel, start + length - 128, 128) : null;
            return PlaylistInfo.fromTags(header, tag, tail);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                assetFd.close();
            } catch (IOException e) {
                // Already closed
            }
        }
    }

    /**
     * Positional reads leave the channel's own position untouched. The loop stops once the buffer
     * is full or a read returns 0 or -1 at end of file, and the copy keeps only the bytes actually
     * read. A negative count yields an empty array.
     */
    private static byte[] read(FileChannel channel, long position, int count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Math.max(count, 0));
        while (buffer.hasRemaining() && (channel.read(buffer, position + buffer.position()) > 0)) {
            // read on
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    protected void onPostExecute(PlaylistInfo info) {
        // The listener gets null when the asset could not be read.
        listener.onInfoLoaded(info);
    }
}
