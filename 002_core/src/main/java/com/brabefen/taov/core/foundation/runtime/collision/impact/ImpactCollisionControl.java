package com.brabefen.taov.core.foundation.runtime.collision.impact;

/**
 * Thread-safe control surface for bypassing breakable Rapier contact pairs.
 */
public final class ImpactCollisionControl {
    /**
     * Starts true with no native call made, so a first call with true never reaches the native
     * bridge.
     */
    private static volatile boolean breakableContactBypassEnabled = true;

    private ImpactCollisionControl() {}

    /**
     * Returns whether the bypass hook was last switched on.
     */
    public static boolean breakableContactBypassEnabled() {
        return breakableContactBypassEnabled;
    }

    /**
     * Switches the native breakable-contact bypass when the value changes.
     */
    public static synchronized void setBreakableContactBypassEnabled(boolean enabled) {
        if (breakableContactBypassEnabled == enabled) {
            return;
        }
        // The native call comes first: if it throws, the flag keeps its old value and a later call
        // retries.
        SableRapierImpactNative.setContactBypassEnabled(enabled);
        breakableContactBypassEnabled = enabled;
    }
}
