/*
 * Holds the fleet flag tag constant; the private constructor prevents instances.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

public final class FleetTags {
    public static final ArcadeTag FLAG = ArcadeTag.of("fleet:flag");

    private FleetTags() {
    }
}
