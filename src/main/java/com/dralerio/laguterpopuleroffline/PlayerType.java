package com.dralerio.laguterpopuleroffline;

/**
 * How the screens' player gets its tracks: streamed from their source.
 */
public enum PlayerType
{
	/**
	 * The only constant.
	 */
	STREAM
}
