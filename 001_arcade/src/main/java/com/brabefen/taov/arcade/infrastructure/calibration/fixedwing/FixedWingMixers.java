/*
 * Supplies ready-made mixers that turn a control into fixed flap-name angles by linear
 * combinations of pitch, yaw and roll.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.LinkedHashMap;
import java.util.Map;

/** Mixer presets for specific flap layouts. */
public final class FixedWingMixers {

    private FixedWingMixers() {}

    public static FixedWingMixer measuredFighter() {
        return control -> {
            final double pitch = control.pitchDegrees();
            final double yaw = control.yawDegrees();
            final double roll = control.rollDegrees();

            final Map<String, Double> angles = new LinkedHashMap<>();
            angles.put("left_f", pitch + roll);
            angles.put("right_f", -pitch + roll);
            // Rear flaps take the opposite pitch sign at 1.2 times the scale. Example: pitch 10,
            // roll 0 gives left_f 10, right_f -10, left_b -12, right_b 12. Map.copyOf does not
            // keep the insertion order.
            angles.put("left_b", 1.2 * (-pitch + roll));
            angles.put("right_b", 1.2 * (pitch + roll));
            angles.put("mid_f", yaw);
            angles.put("mid_b", -yaw);
            return Map.copyOf(angles);
        };
    }
}
