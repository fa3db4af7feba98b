/*
 * A value object for one playable entry. Type and uri identify the audio, and the other fields are
 * display data only. Identity checks compare type and uri alone, so two items with different
 * titles count as the same audio. The predicates treat a uri starting with "file:" as local
 * whatever its type, which overrides REMOTE, LIVE and FEED. The field order in writeToParcel and
 * in the Parcel constructor must stay the same.
 */
package com.mivorio.dev430593.app453820;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist: where its audio is (a bundled asset under the playlist's folder, a
 * file on the device or a remote URL) and what the screens show about it. It travels in intents
 * and saved state as a Parcelable.
 */
public class AudioItem implements Parcelable {

	/** Kind of source, named by the entries of a set's track types array. */
	public enum Type {
		/** bundled in the app's assets, under the playlist's folder */
		ASSET("asset"),
		/** a file on the device */
		FILE("file"),
		/** a remote episode file, which can be streamed or downloaded */
		REMOTE("remote"),
		/** a remote live stream, which can only be streamed */
		LIVE("live"),
		/** a podcast feed (RSS) whose episodes replace the entry when the playlist is expanded */
		FEED("feed");

		private final String code;

		Type(String code) {
			this.code = code;
		}

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** The type named by a track types entry; an unknown or empty entry is an asset. */
		static Type fromCode(String code) {
			if (code != null) {
				// Example: " Remote " is trimmed to "Remote", which matches "remote" ignoring
				// case, giving REMOTE; "podcast" matches no code and null skips the loop, so both
				// become ASSET.
				for (Type type : values())
					if (type.code.equalsIgnoreCase(code.trim()))
						return type;
			}
			return ASSET;
		}

		String code() {
			return code;
		}
	}

	/**
	 * Its fields are public, so any change to this instance shows everywhere empty() is used.
	 */
	private static final AudioItem EMPTY = new AudioItem(Type.ASSET, "", "");

	public Type type;
	/** asset path relative to the playlist folder, file path, or URL */
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** publication date as the source gives it (RFC 822 in feeds), or null */
	public String date;
	/** length in seconds, 0 if unknown */
	public int duration;

	AudioItem(Type type, String uri, String title) {
		this.type = type;
		this.uri = uri;
		this.title = title;
	}

	protected AudioItem(Parcel in) {
		// The type travels as its ordinal, so it decodes correctly only while both ends have the
		// constants in the same order.
		type = Type.values()[in.readInt()];
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
	}

	/** The shared item that stands for "no item". */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True if both are null or both point at the same audio. */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Example: two nulls are equal by ==; null against an item gives false; an item whose uri
		// is null equals only itself.
		return a == b || (a != null && a.isSameAs(b));
	}

	/** Same source: same type and uri. */
	public boolean isSameAs(AudioItem other) {
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isLocalFile() {
		return type == Type.FILE || (uri != null && uri.startsWith("file:"));
	}

	public boolean isRemote() {
		// FEED and LIVE count as remote too, but only REMOTE is downloadable.
		return (type == Type.REMOTE || type == Type.LIVE || type == Type.FEED) && !isLocalFile();
	}

	/** Remote episode files can be downloaded into the cache; live streams and local audio not. */
	public boolean isDownloadable() {
		return type == Type.REMOTE && !isLocalFile();
	}

	public boolean isLiveStream() {
		return type.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the same order that the Parcel constructor reads back.
		dest.writeInt(type.ordinal());
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(date);
		dest.writeInt(duration);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
