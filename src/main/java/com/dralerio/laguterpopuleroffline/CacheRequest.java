package com.dralerio.laguterpopuleroffline;

// The type the screens hold the cache service's requests under; AudioCacheService implements it.
public interface CacheRequest
{
}
