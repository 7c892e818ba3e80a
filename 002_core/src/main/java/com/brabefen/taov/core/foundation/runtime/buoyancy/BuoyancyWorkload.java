/*
 * Enumerates buoyancy workload selections with their native integer ids. parse accepts enum names
 * in any letter case, so "search_only" gives SEARCH_ONLY while "search-only" gives empty.
 * fromNativeId maps an id back to its workload and falls back to FULL for any unknown id, such as
 * 7 or -1.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

import java.util.Locale;
import java.util.Optional;

public enum BuoyancyWorkload {
    FULL(0),
    RESET_ONLY(1),
    SEARCH_ONLY(2),
    VOLUME_ONLY(3),
    BUOYANCY_ONLY(4),
    DRAG_ONLY(5);

    private final int nativeId;

    BuoyancyWorkload(int nativeId) {
        this.nativeId = nativeId;
    }

    public int nativeId() {
        return nativeId;
    }

    public static Optional<BuoyancyWorkload> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(BuoyancyWorkload.valueOf(value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static BuoyancyWorkload fromNativeId(long nativeId) {
        for (BuoyancyWorkload workload : values()) {
            if (workload.nativeId == nativeId) {
                return workload;
            }
        }
        return FULL;
    }
}
