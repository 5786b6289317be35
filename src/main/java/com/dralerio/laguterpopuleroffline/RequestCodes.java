package com.dralerio.laguterpopuleroffline;

/**
 * Hands out a new request code on every call, so PendingIntents made for different requests
 * never replace one another.
 */
public final class RequestCodes
{
	private static int nextCode = 1;

	private RequestCodes()
	{
	}

	/**
	 * Synchronized so two threads never get the same code.
	 */
	public static synchronized int next()
	{
		// Starts at 1, and after Integer.MAX_VALUE it wraps to negative codes.
		return(nextCode++);
	}
}
