package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

/**
 * An aircraft and its Lua mixer loaded from a config file, with hashes of both sources for the
 * calibration manifest. Closing it stops the mixer's Lua execution service.
 */
public record FixedWingCalibrationInput(
        FixedWingAircraftSpec aircraft,
        FixedWingLuaMixer mixer,
        String sourceDescription,
        String configSha256,
        String mixerSha256
) implements AutoCloseable {
    @Override
    public void close() {
        mixer.close();
    }
}
