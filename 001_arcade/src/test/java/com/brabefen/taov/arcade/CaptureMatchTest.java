/*
 * Runs capture-mode matches on an arena written just for these tests, where red's deploy area is
 * also the capture point. The configs are written once before all tests; each test installs one of
 * two match configs, seats the red player on the point, ticks, and reads the CaptureModeState. The
 * mode captures in 1 tick and scores every tick with no ending phase, so scores and phase changes
 * follow the tick count directly.
 */
package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureModeState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Red's deploy area is also the arena's one capture point; the red player deploys onto it. */
class CaptureMatchTest {
    /**
     * The %s takes the mode config id; both matches share the capture arena and the test_red and
     * test_blue team configs.
     */
    private static final String MATCH = """
            {"displayName": "Capture", "matchMode": "%s", "arena": "capture",
             "teams": [{"id": "red", "teamConfig": "test_red"}, {"id": "blue", "teamConfig": "test_blue"}]}""";
    /**
     * The %s adds the end condition: a score limit of 3, or a 30-tick duration with a limit of
     * 1000 that the test never reaches.
     */
    private static final String MODE = """
            {"matchModeType": "capture", "config": {"captureDurationTicks": 1, "captureScoreIntervalTicks": 1,
             "endingDurationTicks": 0, %s}}""";

    @BeforeAll
    static void writeCaptureConfigs() {
        // The arena reuses the test_tdm space, turns terrain damage off, and gives each team the
        // deploy room the validator requires.
        ArcadeGame.writeConfigs(
                "arena_configs/capture.json", """
                        {"displayName": "Capture", "spaceId": "test_tdm", "tags": ["arcade:terrain_damage_disabled"], "areas": [
                         {"id": "red_room", "tags": ["arcade:deploy_room", "team:red"], "area": {"type": "box", "min": [-48, 64, -4], "max": [-40, 67, 4]}},
                         {"id": "red_deploy", "tags": ["arcade:deploy_area", "team:red", "arcade:capture_point"],
                          "area": {"type": "box", "min": [-36, 64, -12], "max": [-20, 72, 12]}},
                         {"id": "blue_room", "tags": ["arcade:deploy_room", "team:blue"], "area": {"type": "box", "min": [40, 64, -4], "max": [48, 67, 4]}},
                         {"id": "blue_deploy", "tags": ["arcade:deploy_area", "team:blue"], "area": {"type": "box", "min": [20, 64, -12], "max": [36, 72, 12]}}]}""",
                "match_mode_configs/capture_score.json", MODE.formatted("\"scoreLimit\": 3"),
                "match_mode_configs/capture_time.json", MODE.formatted("\"scoreLimit\": 1000, \"matchDurationTicks\": 30"),
                "match_configs/capture_score.json", MATCH.formatted("capture_score"),
                "match_configs/capture_time.json", MATCH.formatted("capture_time"));
    }

    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    @Test
    void holdingThePointScoresUntilTheScoreLimitEndsTheMatch() {
        CaptureModeState mode = deployOnThePoint(ArcadeGame.install("capture_score"));
        // Two ticks on the point give red 2.0, one below the limit of 3, so there is no winner
        // yet.
        ArcadeGame.tick(2);
        assertEquals(2.0, mode.score(TeamId.of("red")));
        assertEquals(Optional.empty(), mode.winnerTeamId());
        // The third point reaches the limit of 3 and makes red the winner.
        ArcadeGame.tick(1);
        assertEquals(Optional.of(TeamId.of("red")), mode.winnerTeamId());
        // With endingDurationTicks 0, one more tick is enough to close the match and clear the
        // active one.
        ArcadeGame.tick(1);
        assertTrue(ArcadeGame.host().runtime().activeMatch().isEmpty());
    }

    @Test
    void aMatchThatEndsOnTimeReportsTheLeadingTeamAsWinner() {
        MatchRuntime<?> match = ArcadeGame.install("capture_time");
        CaptureModeState mode = deployOnThePoint(match);
        // Thirty-one ticks pass the 30-tick duration while red's score stays far under 1000.
        ArcadeGame.tick(31);
        assertTrue(mode.score(TeamId.of("red")) < mode.scoreLimit());
        assertEquals(MatchPhase.CLOSED, match.state().core().phase());
        // Blue has no player and no score, so red leads and is named winner when time runs out.
        assertEquals(Optional.of(TeamId.of("red")), mode.winnerTeamId());
    }

    /** The player is seated in the tank on the point, alive at once; red then scores every tick. */
    private static CaptureModeState deployOnThePoint(MatchRuntime<?> match) {
        // Enlisting must come first, since it joins the match, picks red and picks the crew role
        // that deploying needs.
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        return (CaptureModeState) match.state().mode();
    }
}
