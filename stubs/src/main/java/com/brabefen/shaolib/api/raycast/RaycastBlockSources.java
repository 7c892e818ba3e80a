// Stand-in for Shaolib's RaycastBlockSources: where a raycast reads block states from.
package com.brabefen.shaolib.api.raycast;

public final class RaycastBlockSources {
    private RaycastBlockSources() {
    }

    /** Loaded chunks only; a trace through an unloaded chunk is uncertain. */
    public static Source liveOnly() {
        return Source.LIVE_ONLY;
    }

    /** Loaded chunks, else the block cache; chunks the cache lacks are reported as missing. */
    public static Source liveOrCache() {
        return Source.LIVE_OR_CACHE;
    }

    public enum Source {
        LIVE_ONLY,
        LIVE_OR_CACHE
    }
}
