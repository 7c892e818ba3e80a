/*
 * Declares three methods, two returning a long and one taking five strings, that an implementing
 * class must supply.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

public interface TaovLuacuitTelemetryAccess {
    long taov$beginLuaTelemetryFrame();

    long taov$luaTelemetryFrameSeq();

    void taov$recordLuaTelemetry(String category, String event, String subject, String previousState, String currentState);
}
