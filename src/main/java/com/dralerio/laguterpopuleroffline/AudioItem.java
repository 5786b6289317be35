package com.dralerio.laguterpopuleroffline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: an asset in the APK, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. The words are those of the screens' track_types arrays; a feed
	 * ("podcast") never becomes an item, its episodes are remote files.
	 */
	public enum Source
	{
		ASSET("asset"),
		REMOTE("remote"),
		STREAM("stream");

		public final String word;

		Source(String word)
		{
			this.word = word;
		}

		public boolean isLive()
		{
			return this == STREAM;
		}

		/**
		 * Unknown words are read as remote files.
		 */
		public static Source fromWord(String word)
		{
			for(Source source : values())
			{
				// Case and surrounding spaces are ignored; null reads as empty and so ends as
				// REMOTE.
				if(source.word.equalsIgnoreCase(word != null ? word.trim() : ""))
					return source;
			}
			return REMOTE;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String uri, String title, String description, Source source)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/**
	 * An asset with no uri, so hasUri is false for it.
	 */
	public static AudioItem emptyItem()
	{
		return new AudioItem(null, null, null, Source.ASSET);
	}

	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	public boolean isCacheable()
	{
		// Only remote files are cacheable; assets and live streams are not.
		return source == Source.REMOTE;
	}

	public boolean hasUri()
	{
		return (uri != null) && (uri.length() > 0);
	}

	/**
	 * The same track: same source, uri and title.
	 */
	public boolean matches(AudioItem other)
	{
		// Description, artist, album and year play no part.
		return (other != null) && (source == other.source) && Objects.equals(uri, other.uri) && Objects.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls match; null against an item does not.
		return (a == b) || ((a != null) && a.matches(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The source goes by its enum name, not its word, and is read back with valueOf; a null
		// source throws here.
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Reads must follow the write order exactly: uri, title, description, artist, album,
			// year, source.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
