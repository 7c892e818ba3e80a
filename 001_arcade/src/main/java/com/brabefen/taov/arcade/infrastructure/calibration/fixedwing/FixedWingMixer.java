package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.Map;

/**
 * Converts the three controller axes into physical deployable-flap angle commands.
 */
@FunctionalInterface
public interface FixedWingMixer {

    /**
     * Keys are flap names.
     */
    Map<String, Double> mix(FixedWingControl control);

    default String description() {
        return getClass().getSimpleName();
    }
}
