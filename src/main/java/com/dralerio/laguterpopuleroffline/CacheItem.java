package com.dralerio.laguterpopuleroffline;

// One entry of the audio cache: a remote file, where its download is kept and what happens to it.
public class CacheItem
{
	public enum Status
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Empty strings rather than null, so unset fields need no null checks.
	 */
	public String uri = "";
	public String fileName = "";
	public String path = "";
	public int size;
	public Status status = Status.NONE;
	public boolean downloaded;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
