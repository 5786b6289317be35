/*
 * Receives the cache Status of the item found at a source URI.
 */
package com.dralerio.laguterpopuleroffline;

import com.dralerio.laguterpopuleroffline.CacheItem.Status;

public interface StatusListener
{
	void onStatusChanged(String fromUri, Status status);
}
