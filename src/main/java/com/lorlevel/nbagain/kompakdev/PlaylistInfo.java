/*
 * Reads a track's artist, album and year from its ID3 tags. The caller first passes the file's
 * first 10 bytes to tagSize to learn how many tag bytes follow. It then calls fromTags with that
 * header, those bytes and the file's last 128 bytes. Text frames from ID3v2 are parsed first into
 * the three fields, and an ID3v1 block at the tail fills only the fields still empty.
 */
package com.lorlevel.nbagain.kompakdev;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A track's artist, album and year, read from its ID3 tags. A field is null when no tag gives it.
 */
final class PlaylistInfo {
    /** The most of an ID3v2 tag that is read; text frames come before large pictures. */
    static final int MAX_TAG_SIZE = 1 << 20;

    String artist;
    String album;
    String year;

    /**
     * The size of the ID3v2 (v2.3 or v2.4) tag after its 10-byte header, or -1 when header does
     * not start one.
     */
    static int tagSize(byte[] header) {
        // Byte 3 is the major version; only 3 and 4 pass, so v2.2 tags, whose frame IDs are three
        // bytes long, are never parsed.
        if ((header.length < 10) || (header[0] != 'I') || (header[1] != 'D') || (header[2] != '3')
                || ((header[3] != 3) && (header[3] != 4))) {
            return -1;
        }
        // Bytes 6 to 9 hold a syncsafe size that excludes the header, e.g. 00 00 02 01 gives (2 <<
        // 7) | 1 = 257.
        return syncsafe(header, 6);
    }

    /**
     * Reads the tags: header and tag are the ID3v2 header and what follows it (tag may be
     * null or cut short), tail is the file's last 128 bytes, which hold ID3v1 (or null). ID3v1
     * fills only what ID3v2 leaves empty.
     */
    static PlaylistInfo fromTags(byte[] header, byte[] tag, byte[] tail) {
        PlaylistInfo info = new PlaylistInfo();
        if (tag != null) {
            // Byte 3 is the version and byte 5 the tag flags; header must be the same 10 bytes
            // that tagSize accepted.
            info.readId3v2(header[3], header[5], tag);
        }
        // The ID3v1 layout is fixed: "TAG", then a 30-byte title from 3, a 30-byte artist from 33,
        // a 30-byte album from 63 and a 4-byte year from 93, all Latin-1 and NUL-padded.
        if ((tail != null) && (tail.length == 128) && (tail[0] == 'T') && (tail[1] == 'A') && (tail[2] == 'G')) {
            if (isEmpty(info.artist)) {
                info.artist = text(tail, 33, 30, StandardCharsets.ISO_8859_1);
            }
            if (isEmpty(info.album)) {
                info.album = text(tail, 63, 30, StandardCharsets.ISO_8859_1);
            }
            if (isEmpty(info.year)) {
                info.year = text(tail, 93, 4, StandardCharsets.ISO_8859_1);
            }
        }
        return info;
    }

    /** True when artist, album or year is still empty, so the ID3v1 tag may add to it. */
    boolean isIncomplete() {
        return isEmpty(artist) || isEmpty(album) || isEmpty(year);
    }

    private void readId3v2(int version, int flags, byte[] tag) {
        // In v2.3 the whole tag is unsynchronised at once; in v2.4 this is undone per frame below
        // instead.
        if ((version == 3) && ((flags & 0x80) != 0)) {
            tag = unsynchronise(tag);
        }
        int pos = 0;
        if (((flags & 0x40) != 0) && (tag.length >= 4)) {
            // Extended header: v2.4 counts its own size, v2.3 does not count the size field
            pos = (version == 4) ? syncsafe(tag, 0) : 4 + int32(tag, 0);
        }
        // A zero byte where a frame ID should start is padding, which ends the frames; pos >= 0
        // stops on a negative extended-header size.
        while ((pos >= 0) && (pos + 10 <= tag.length) && (tag[pos] != 0)) {
            String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
            int size = (version == 4) ? syncsafe(tag, pos + 4) : int32(tag, pos + 4);
            int frameFlags = tag[pos + 9];
            int start = pos + 10;
            // pos moves past the frame before the checks so that continue skips it; pos < start
            // catches an int overflow of start + size.
            pos = start + size;
            if ((size <= 0) || (pos > tag.length) || (pos < start)) {
                break;
            }
            // Compressed or encrypted frames are skipped: the v2.4 mask 0x0c and the v2.3 mask
            // 0xc0 test those two bits in the second flag byte.
            boolean packed = (version == 4) ? ((frameFlags & 0x0c) != 0) : ((frameFlags & 0xc0) != 0);
            if (packed || (id.charAt(0) != 'T')) {
                continue;
            }
            byte[] frame = Arrays.copyOfRange(tag, start, pos);
            if ((version == 4) && (((frameFlags & 0x02) != 0) || ((flags & 0x80) != 0))) {
                frame = unsynchronise(frame);
            }
            // In v2.4, flag 0x01 puts a 4-byte data length before the encoding byte.
            int offset = ((version == 4) && ((frameFlags & 0x01) != 0)) ? 4 : 0;
            if ("TPE1".equals(id)) {
                artist = frameText(frame, offset);
            } else if ("TALB".equals(id)) {
                album = frameText(frame, offset);
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                String text = frameText(frame, offset);
                // A full timestamp keeps only its first four characters; a later frame of the same
                // kind overwrites an earlier one.
                year = (text.length() > 4) ? text.substring(0, 4) : text;
            }
        }
    }

    /** A text frame's first string; its first byte names the encoding. */
    private static String frameText(byte[] frame, int offset) {
        if (offset >= frame.length) {
            return "";
        }
        Charset charset;
        // 0 is Latin-1, 1 is UTF-16 with a byte-order mark, 2 is UTF-16BE without one and 3 is
        // UTF-8; any other value yields an empty string.
        switch (frame[offset]) {
            case 0: charset = StandardCharsets.ISO_8859_1; break;
            case 1: charset = StandardCharsets.UTF_16; break;
            case 2: charset = StandardCharsets.UTF_16BE; break;
            case 3: charset = StandardCharsets.UTF_8; break;
            default: return "";
        }
        return text(frame, offset + 1, frame.length - offset - 1, charset);
    }

    private static String text(byte[] bytes, int offset, int length, Charset charset) {
        String text = new String(bytes, offset, length, charset);
        // Cutting at the first NUL keeps only the first of several strings and drops the padding;
        // a UTF-16 NUL also decodes to '\0'.
        int end = text.indexOf('\0');
        return ((end >= 0) ? text.substring(0, end) : text).trim();
    }

    /** Undoes unsynchronisation: every 0xFF 0x00 becomes 0xFF. */
    private static byte[] unsynchronise(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        int n = 0;
        // FF 00 E0 becomes FF E0; the output never grows, so n stays within the array and the copy
        // trims the rest.
        for (int i = 0; i < bytes.length; i++) {
            out[n++] = bytes[i];
            if (((bytes[i] & 0xff) == 0xff) && (i + 1 < bytes.length) && (bytes[i + 1] == 0)) {
                i++;
            }
        }
        return Arrays.copyOf(out, n);
    }

    private static int syncsafe(byte[] b, int i) {
        // Each byte adds 7 bits and its top bit is ignored, so the largest value is 2^28 - 1.
        return ((b[i] & 0x7f) << 21) | ((b[i + 1] & 0x7f) << 14) | ((b[i + 2] & 0x7f) << 7) | (b[i + 3] & 0x7f);
    }

    private static int int32(byte[] b, int i) {
        // Big-endian; a value of 2^31 or more turns negative, which the size and pos checks in
        // readId3v2 then stop on.
        return ((b[i] & 0xff) << 24) | ((b[i + 1] & 0xff) << 16) | ((b[i + 2] & 0xff) << 8) | (b[i + 3] & 0xff);
    }

    private static boolean isEmpty(String s) {
        return (s == null) || (s.length() == 0);
    }
}
