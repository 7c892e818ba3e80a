/*
 * Carries a success flag, a message and sample strings; failed() builds an unsuccessful result
 * with an empty unmodifiable list.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.util.List;

public record WindTunnelSmokeResult(boolean successful, String message, List<String> samples) {
    public static WindTunnelSmokeResult failed(final String message) {
        return new WindTunnelSmokeResult(false, message, List.of());
    }
}
