package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class WindTunnelSmokeTest {
    /** The smoke's one upward impulse moves its test body. */
    @Test
    void theSmokeRunReportsMotion() {
        String reply = ArcadeGame.chat("/taov_arcade wind_tunnel smoke");
        assertTrue(reply.contains("wind tunnel smoke passed"), reply);
        assertTrue(reply.contains("tick=20 pos=(0.000,66.000,0.000) vel=(0.000,2.000,0.000)"), reply);
    }

    /** Over two billion cases, past what an int holds, are refused as too large rather than run. */
    @Test
    void rangesOfOverTwoBillionCasesAreRefused() {
        String grid = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ArcadeGame.chat("/taov_arcade wind_tunnel trim_grid_range 0 1299 1 0 1299 1 0 1299 1"));
        assertTrue(grid.contains("trim grid too large: 2197000000 > 1500"), grid);
        String volume = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> ArcadeGame.chat("/taov_arcade wind_tunnel ah1z_volume_range 0 215 1 0 215 1 0 215 1 0 215 1"));
        assertTrue(volume.contains("AH-1Z trim volume too large: 2176782336 > 800"), volume);
    }
}
