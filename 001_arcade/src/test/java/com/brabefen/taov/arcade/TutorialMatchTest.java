package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialModeState;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialRunStatus;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.core.HostTesting;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The bundled tutorial opens with a driver-seat stage, which needs a seat the stand-in world lacks;
 * this one-stage tutorial on the bundled arena and team asks for a hit of the tank on the target.
 */
class TutorialMatchTest {
    @BeforeAll
    static void writeShootingTutorial() {
        ArcadeGame.writeConfigs(
                "tutorials/shooting.json", """
                        {"schemaVersion": 1, "id": "taov_arcade:shooting", "closeAfterTicks": 1, "scenes": [{"id": "range",
                         "onEnter": [
                          {"type": "taov_arcade:spawn_actor", "binding": "tank", "blueprintEntryId": "tutorial_tank", "areaId": "tank_spawn"},
                          {"type": "taov_arcade:spawn_actor", "binding": "target", "blueprintEntryId": "tutorial_target", "areaId": "target_spawn"}],
                         "stages": [{"id": "shoot", "objectives": [{"id": "hit", "type": "taov_arcade:actor_hit_target",
                          "presentation": {"fallback": "Hit the target"}, "attackerBinding": "tank", "targetBinding": "target"}]}]}]}""",
                "match_mode_configs/shooting.json", """
                        {"matchModeType": "taov_arcade:tutorial", "config": {"tutorialId": "taov_arcade:shooting", "traineeRoleId": "trainee"}}""",
                "match_configs/shooting.json", """
                        {"displayName": "Shooting", "matchMode": "shooting", "arena": "test_tutorial",
                         "teams": [{"id": "trainees", "teamConfig": "test_tutorial"}]}""");
    }

    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    @Test
    void hittingTheTargetCompletesTheStageAndTheTutorial() {
        MatchRuntime<?> match = ArcadeGame.install("shooting");
        TutorialModeState mode = (TutorialModeState) match.state().mode();
        ArcadeGame.send(PLAYER, ArcadeClientCommands.JOIN_MATCH, new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId()));
        assertEquals(TutorialRunStatus.ACTIVE, mode.runStatus());

        String shown = HostTesting.printed(() -> ArcadeGame.host().publish(
                new BodyHitFact(body(match, mode, "target"), Optional.of(PLAYER.getUUID()), Optional.of(body(match, mode, "tank")), 5.0)));
        assertEquals(TutorialRunStatus.COMPLETED, mode.runStatus());
        assertTrue(shown.contains("[chat] tutorial completed"), shown);
        ArcadeGame.tick(2);
        assertEquals(MatchPhase.CLOSED, match.state().core().phase());
    }

    private static UUID body(MatchRuntime<?> match, TutorialModeState mode, String binding) {
        return match.state().actors().actor(mode.binding(binding).orElseThrow()).orElseThrow().anchorBodyId();
    }
}
