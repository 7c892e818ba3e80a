package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;

import org.junit.jupiter.api.Test;

class WindTunnelSmokeTest {
    /** The smoke's one upward impulse moves its test body. */
    @Test
    void theSmokeRunReportsMotion() {
        String reply = ArcadeGame.chat("/taov_arcade wind_tunnel smoke");
        assertTrue(reply.contains("wind tunnel smoke passed"), reply);
        assertTrue(reply.contains("tick=20 pos=(0.000,66.000,0.000) vel=(0.000,2.000,0.000)"), reply);
    }
}
