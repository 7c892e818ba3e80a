// Stand-in for Shaolib's CacheQuerySource: where a query's block data came from.
package com.brabefen.shaolib.api.cache;

public enum CacheQuerySource {
    LIVE,
    MEMORY_CACHE,
    STALE_MEMORY_CACHE
}
