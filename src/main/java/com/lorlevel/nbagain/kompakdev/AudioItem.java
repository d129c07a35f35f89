/*
 * Parcelable description of one track: its URI, display texts and Kind, with helpers that tell the
 * player where to read it from. isSameTrack compares only URI, title and kind, so items that
 * differ only in artist, album, year or description count as the same track. writeToParcel and
 * CREATOR must keep the same field order.
 */
package com.lorlevel.nbagain.kompakdev;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist. */
public class AudioItem implements Parcelable {
	/**
	 * Track type strings of the *_track_types arrays: "audio" a file (bundled asset or http URL),
	 * "live" a live stream URL, "playlist" an M3U or PLS file whose tracks take its place.
	 */
	public enum Kind {
		AUDIO, LIVE, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		static Kind fromType(String type) {
			// Case and surrounding spaces are ignored, so " Live " gives LIVE. Null or any unknown
			// word gives AUDIO.
			type = (type == null) ? "" : type.trim();
			if ("live".equalsIgnoreCase(type)) return LIVE;
			if ("playlist".equalsIgnoreCase(type)) return PLAYLIST;
			return AUDIO;
		}
	}

	public String title, uri, description, artist, album, year;
	public Kind kind;

	public AudioItem(String uri, String title, String description, Kind kind) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		// A null kind becomes AUDIO. CREATOR passes null here and then sets the kind it read.
		this.kind = (kind == null) ? Kind.AUDIO : kind;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Kind.AUDIO);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same. A null and a non-null item do not.
		return a == b || (a != null && a.isSameTrack(b));
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) && kind == other.kind;
	}

	/** A file name without URL scheme: bundled in the assets under the playlist's folder. */
	public boolean isAsset() {
		return !TextUtils.isEmpty(uri) && Uri.parse(uri).getScheme() == null;
	}

	public boolean isWebUrl() {
		String s = (uri == null) ? "" : uri.trim().toLowerCase(java.util.Locale.ROOT);
		return s.startsWith("http://") || s.startsWith("https://");
	}

	public boolean isDownloadable() {
		// Live streams are never downloadable, even over http.
		return isWebUrl() && !kind.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The kind travels by its name, which CREATOR turns back with Kind.valueOf.
		out.writeString(kind.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first three strings land as uri,
			// title and description, matching the write order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.kind = Kind.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
