/*
 * Reads the system property taov.arcade.direct_flap_forces fresh on each call; if it is absent, or
 * is anything other than "true" in any letter case, the direct path is off.
 */
package com.brabefen.taov.arcade.infrastructure.synaxis;

public final class DirectFlapForceSwitch {
    private static final String PROPERTY = "taov.arcade.direct_flap_forces";
    private static final String DEFAULT_ENABLED = "false";

    private DirectFlapForceSwitch() {
    }

    public static boolean enabled() {
        return Boolean.parseBoolean(System.getProperty(PROPERTY, DEFAULT_ENABLED));
    }
}
