/*
 * Names the three buoyancy modes and maps each one to the integer the native bridge expects, so
 * SIMPLIFIED reaches the backend as 2. parse matches names in any letter case and returns empty
 * for null, blank or unknown text.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

import java.util.Locale;
import java.util.Optional;

public enum BuoyancyMode {
    DISABLED(0),
    VANILLA(1),
    SIMPLIFIED(2);

    private final int nativeId;

    BuoyancyMode(int nativeId) {
        this.nativeId = nativeId;
    }

    public int nativeId() {
        return nativeId;
    }

    public static Optional<BuoyancyMode> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(BuoyancyMode.valueOf(value.toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
