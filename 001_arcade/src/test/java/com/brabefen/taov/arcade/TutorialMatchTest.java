/*
 * Tests the tutorial match mode in two runs. The bundled test_tutorial is joined from the arcade
 * screen and completed by quick-mounting its tank. A "shooting" tutorial, written as JSON configs
 * before the tests, is completed by publishing a hit of the tank on the target. The shooting
 * tutorial's spawn actions bind actors to the names "tank" and "target". The body helper turns
 * such a binding into the actor's anchor body UUID, which both tests use to find bodies in the
 * world. The @AfterEach hook closes each test's match.
 */
package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArcadeQuickMountPayload;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialModeState;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialRunStatus;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.core.HostTesting;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.joml.Vector3d;

/**
 * The bundled tutorial, whose one stage wants the trainee in the tank's driver seat, and a
 * one-stage tutorial on the bundled arena and team that asks for a hit of the tank on the target.
 */
class TutorialMatchTest {
    @BeforeAll
    static void writeShootingTutorial() {
        // The three files chain by id. The match config "shooting" names the mode config
        // "shooting", which names the tutorial taov_arcade:shooting with trainee role "trainee".
        // The arena and team configs are the bundled test_tutorial ones. closeAfterTicks of 1 lets
        // the second test see the match CLOSED two ticks after completion.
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
    void theBundledTutorialIsJoinedOnItsScreenAndFinishedByQuickMountingTheTank() {
        MatchRuntime<?> match = ArcadeGame.install("test_tutorial");
        TutorialModeState mode = (TutorialModeState) match.state().mode();
        // The arcade screen offers the join control while the tutorial waits for its trainee; a
        // result screen an earlier match left open would take the key instead.
        Minecraft.getInstance().setScreen(null);
        // The key opens the arcade UI on the next tick; only then can the join_match control be
        // pressed.
        ArcadeGame.HOST.pressKey("key.taov_arcade.open_arcade_ui");
        ArcadeGame.tick(1);
        HostTesting.printed(() -> ArcadeGame.HOST.press("join_match"));
        // Joining from the screen makes the player the tutorial's trainee.
        assertEquals(Optional.of(PLAYER.getUUID()), mode.traineePlayerId());
        // The trainee's screen is no match screen: it offers no Leave.
        ArcadeGame.tick(1);
        // Pressing a control the screen lacks throws IllegalArgumentException, which is how the
        // missing Leave is checked.
        assertThrows(IllegalArgumentException.class, () -> ArcadeGame.HOST.press("main.action.leave"));
        Minecraft.getInstance().setScreen(null);

        ServerLevel level = PLAYER.serverLevel();
        // The tank's body id pairs the level's dimension with the anchor body UUID of the "tank"
        // binding.
        BodyId tank = new BodyId(level.dimension(), body(match, mode, "tank"));
        // The first active mount point is the seat; its block centre is in the tank's model
        // coordinates.
        Vec3 chair = ArcadeBodyRuntimeAttachmentService.activeMountPoints(level, tank).getFirst().targetPos().getCenter();
        // modelToWorld turns the seat centre into world coordinates for the look target;
        // orElseThrow fails if the body cannot be resolved.
        Vector3d seat = SynaxisPhysics.spatialQueries().modelToWorld(level, tank, new Vector3d(chair.x, chair.y, chair.z), new Vector3d())
                .orElseThrow();
        // From the start room the trainee looks at the tank's seat and presses the quick-mount key.
        PLAYER.lookAt(new Vec3(seat.x, seat.y, seat.z));
        // The quick-mount payload goes from the client to the server, and the next tick handles it
        // while its printed output is captured.
        PacketDistributor.sendToServer(new ServerboundArcadeQuickMountPayload());
        String shown = HostTesting.printed(() -> ArcadeGame.HOST.tick(1));

        // Quick-mounting seats the trainee, which completes the single stage and the tutorial,
        // announced in chat.
        assertTrue(PLAYER.isPassenger());
        assertEquals(TutorialRunStatus.COMPLETED, mode.runStatus());
        assertTrue(shown.contains("[chat] tutorial completed"), shown);
    }

    @Test
    void hittingTheTargetCompletesTheStageAndTheTutorial() {
        MatchRuntime<?> match = ArcadeGame.install("shooting");
        TutorialModeState mode = (TutorialModeState) match.state().mode();
        // Joining as the only trainee starts the run, so its status is ACTIVE.
        ArcadeGame.send(PLAYER, ArcadeClientCommands.JOIN_MATCH, new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId()));
        assertEquals(TutorialRunStatus.ACTIVE, mode.runStatus());

        // The fact names the target's body, the player and the tank's body, matching the
        // objective's attacker binding "tank" and target binding "target". The 5.0 is the fact's
        // last argument.
        String shown = HostTesting.printed(() -> ArcadeGame.host().publish(
                new BodyHitFact(body(match, mode, "target"), Optional.of(PLAYER.getUUID()), Optional.of(body(match, mode, "tank")), 5.0)));
        assertEquals(TutorialRunStatus.COMPLETED, mode.runStatus());
        assertTrue(shown.contains("[chat] tutorial completed"), shown);
        // With closeAfterTicks of 1, two ticks after completion are enough for the match to reach
        // CLOSED.
        ArcadeGame.tick(2);
        assertEquals(MatchPhase.CLOSED, match.state().core().phase());
    }

    private static UUID body(MatchRuntime<?> match, TutorialModeState mode, String binding) {
        // Goes from binding to actor id to actor state to anchor body UUID; either orElseThrow
        // fails the test if the binding or actor is absent.
        return match.state().actors().actor(mode.binding(binding).orElseThrow()).orElseThrow().anchorBodyId();
    }
}
