package com.dralerio.laguterpopuleroffline;

/**
 * A live stream's status as its Shoutcast server reports it on /7.html, with the station name
 * from the stream's icy-name header. empty() is the one shared instance that stands for "no
 * status"; the screens compare it by reference.
 */
class ShoutcastMetadata
{
	/**
	 * All figures are zero and both texts empty. Because it is compared by reference, a parsed
	 * status of all zeros is still a different object.
	 */
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "", "");

	final int currentListeners;
	/** STREAMSTATUS: 1 when a source feeds the stream, 0 when not. */
	final int online;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String songTitle;
	private final String stationName;

	/**
	 * The arguments follow the order of the /7.html fields, with the title last.
	 */
	ShoutcastMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle, String stationName)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		this.stationName = stationName;
	}

	static ShoutcastMetadata empty()
	{
		return(EMPTY);
	}

	/**
	 * The title the server says it is playing; empty when it names none.
	 */
	String getSongTitle()
	{
		return(songTitle);
	}

	/**
	 * The stream's icy-name; empty when the stream sends none.
	 */
	String getStationName()
	{
		return(stationName);
	}
}
