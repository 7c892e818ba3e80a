/*
 * Tests the fleet_duel mode, where each team's only blueprint is a flag tagged fleet:flag. The
 * configs, written once, give both teams the same fleet team config, and the mode's
 * initialDeployments place one flag per team into an area tagged arcade:deploy_area. One test
 * follows the opening from LOBBY through warm-up to RUNNING, then destroys blue's flag and expects
 * red to win. The other writes an opening without blue and expects the reload to reject it.
 */
package com.brabefen.taov.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.runtime.fact.BodyDestroyFact;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetBootstrapStatus;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;

import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each team's only blueprint is its flag; the opening deploys both flags into the teams' deploy areas. */
class FleetMatchTest {
    /**
     * The %s receives the DEPLOYMENT entries joined by commas; a duration of 1000 keeps time from
     * ending the duel during the test.
     */
    private static final String MODE = """
            {"matchModeType": "fleet_duel", "config": {"matchDurationTicks": 1000, "endingDurationTicks": 0, "initialDeployments": [%s]}}""";
    /**
     * The %s is the team id; the tags pick the flag blueprint and a deploy area for that team.
     */
    private static final String DEPLOYMENT = "{\"teamId\": \"%s\", \"blueprintTag\": \"fleet:flag\", \"areaTag\": \"arcade:deploy_area\"}";
    private static final String MATCH = """
            {"displayName": "Fleet", "matchMode": "%s", "arena": "test_tdm",
             "teams": [{"id": "red", "teamConfig": "fleet"}, {"id": "blue", "teamConfig": "fleet"}]}""";

    @BeforeAll
    static void writeFleetConfigs() {
        // Both teams use the fleet team config, so each has one crew role and the flag as its only
        // blueprint.
        ArcadeGame.writeConfigs(
                "team_configs/fleet.json", """
                        {"displayName": "Fleet", "roles": [{"id": "crew", "displayName": "Crew", "loadout": []}],
                         "blueprints": [{"id": "flag", "blueprint": "taov_arcade:test_target", "displayName": "Flag", "tags": ["fleet:flag"]}]}""",
                "match_mode_configs/fleet.json", MODE.formatted(DEPLOYMENT.formatted("red") + "," + DEPLOYMENT.formatted("blue")),
                "match_configs/fleet.json", MATCH.formatted("fleet"));
    }

    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    @Test
    void bootstrapDeploysBothFlagsAndLosingItsFlagLosesTheDuel() {
        MatchRuntime<?> match = ArcadeGame.install("fleet");
        FleetModeState mode = (FleetModeState) match.state().mode();
        // The match waits in LOBBY until the opening deploys the flags on the next tick.
        assertEquals(MatchPhase.LOBBY, match.state().core().phase());
        ArcadeGame.tick(1);
        // One tick after install both flags are actors, but the bootstrap is still WARMING.
        assertEquals(2, match.state().actors().actors().size());
        assertEquals(FleetBootstrapStatus.WARMING, mode.bootstrap().status());
        ArcadeGame.tick(10);
        // Ten more ticks complete the bootstrap, which moves the match to RUNNING.
        assertEquals(FleetBootstrapStatus.COMPLETE, mode.bootstrap().status());
        assertEquals(MatchPhase.RUNNING, match.state().core().phase());

        ActorState blueFlag = match.state().actors().actors().stream()
                .filter(actor -> actor.deploymentTeamId().equals(Optional.of(TeamId.of("blue")))).findFirst().orElseThrow();
        // Publishes a destroy fact for blue's anchor body directly instead of breaking blocks; the
        // winner and ENDING are asserted with no tick between, so the fact takes effect when it is
        // published.
        ArcadeGame.host().publish(new BodyDestroyFact(Set.of(blueFlag.anchorBodyId()), Optional.empty(), Optional.empty()));
        assertEquals(Optional.of(TeamId.of("red")), mode.winnerTeamId());
        assertEquals(MatchPhase.ENDING, match.state().core().phase());
    }

    @Test
    void everyTeamsFlagMustBeInTheOpening() {
        // The opening lists only red's flag, so the reload must reject the config, naming blue in
        // the message.
        String reply = ArcadeGame.writeConfigs(
                "match_mode_configs/fleet_red_only.json", MODE.formatted(DEPLOYMENT.formatted("red")),
                "match_configs/fleet_red_only.json", MATCH.formatted("fleet_red_only"));
        try {
            assertTrue(reply.contains("fleet match fleet_red_only is invalid: fleet flag blueprints for team blue "
                    + "must each appear exactly once in initialDeployments"), reply);
        } finally {
            // Deleting these files and reloading lets the other test's configs load again.
            ArcadeGame.removeConfigs("match_mode_configs/fleet_red_only.json", "match_configs/fleet_red_only.json");
        }
    }
}
