package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.brabefen.taov.core.HostTesting;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.joml.Vector3d;

/**
 * The bundled tutorial, whose first stage wants the trainee in the tank's driver seat, and a
 * one-stage tutorial on the bundled arena and team that asks for a hit of the tank on the target.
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
    void quickMountingTheTanksDriverSeatCompletesTheBundledTutorialsFirstStage() {
        MatchRuntime<?> match = ArcadeGame.install("test_tutorial");
        TutorialModeState mode = (TutorialModeState) match.state().mode();
        ArcadeGame.send(PLAYER, ArcadeClientCommands.JOIN_MATCH, new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId()));
        ServerLevel level = PLAYER.serverLevel();
        BodyId tank = new BodyId(level.dimension(), body(match, mode, "tank"));
        Vec3 chair = ArcadeBodyRuntimeAttachmentService.activeMountPoints(level, tank).getFirst().targetPos().getCenter();
        Vector3d seat = SynaxisPhysics.spatialQueries().modelToWorld(level, tank, new Vector3d(chair.x, chair.y, chair.z), new Vector3d())
                .orElseThrow();
        // The trainee walks up to the tank, looks at it and presses the quick-mount key.
        PLAYER.teleportTo(seat.x - 3.0, seat.y - 1.0, seat.z);
        PLAYER.lookAt(new Vec3(seat.x, seat.y - 1.0, seat.z));
        PacketDistributor.sendToServer(new ServerboundArcadeQuickMountPayload());
        // The stage is held 20 ticks after its objective completes, then the next one starts.
        ArcadeGame.tick(22);

        assertTrue(PLAYER.isPassenger());
        assertEquals(1, mode.stageIndex());
        assertEquals(PlayerLifeState.ALIVE, ArcadeGame.state(match, PLAYER).lifeState());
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
