package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.infrastructure.client.ui.BattleSummaryScreen;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeGameServices;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeOutcome;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntimeConfig;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRuntimeStatus;
import com.brabefen.taov.arcade.runtime.command.ChooseRoleCommand;
import com.brabefen.taov.arcade.runtime.command.ChooseTeamCommand;
import com.brabefen.taov.arcade.runtime.command.CloseMatchCommand;
import com.brabefen.taov.arcade.runtime.command.DeployAndMountCommand;
import com.brabefen.taov.arcade.runtime.command.JoinMatchCommand;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;
import com.brabefen.taov.arcade.runtime.identity.MatchId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientCommands;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagRequest;
import com.brabefen.taov.arcade.runtime.match.port.MountByTagResult;
import com.brabefen.taov.arcade.runtime.match.port.MountRequest;
import com.brabefen.taov.arcade.runtime.match.port.Mounter;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TdmMatchTest {
    /** A second player, online but without a client; the stand-in server has no other. */
    private static final ServerPlayer OTHER = ArcadeGame.HOST.server().addPlayer("Other");

    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    @Test
    void installingAMatchClaimsItsArenaUntilItCloses() {
        assertTrue(ArcadeGame.chat("/taov_arcade match install test_tdm").contains("APPLIED"));
        MatchRuntime<?> match = ArcadeGame.host().runtime().activeMatch().orElseThrow();
        assertInstanceOf(TdmModeState.class, match.state().mode());
        assertEquals(MatchPhase.RUNNING, match.state().core().phase());
        assertEquals(ArenaRuntimeStatus.IN_USE, arenaStatus());
        assertTrue(ArcadeGame.chat("/taov_arcade match install test_tdm").contains("another match is already active"));
        ArcadeGame.closeMatch();
        assertTrue(ArcadeGame.host().runtime().activeMatch().isEmpty());
        assertEquals(ArenaRuntimeStatus.AVAILABLE, arenaStatus());
    }

    @Test
    void playerJoinsChoosesTeamAndRoleThenLeavesToTheLobby() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, ArcadeClientCommands.JOIN_MATCH,
                new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId())).outcome());
        assertEquals(ArcadeOutcome.REJECTED, chooseRole("crew"));
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, TdmClientCommands.CHOOSE_TEAM,
                new TdmClientCommands.ChooseTeamPayload(TeamId.of("red"))).outcome());
        assertTrue(ArcadeGame.standsIn(match, PLAYER, "red_room"));
        assertEquals(ArcadeOutcome.REJECTED, chooseRole("pilot"));
        assertEquals(ArcadeOutcome.APPLIED, chooseRole("crew"));
        assertEquals(Optional.of(RoleId.of("crew")), ArcadeGame.state(match, PLAYER).roleId());

        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, ArcadeClientCommands.LEAVE_MATCH,
                ArcadeClientCommands.LeaveMatchPayload.INSTANCE).outcome());
        assertEquals(PlayerPresence.LEFT, ArcadeGame.state(match, PLAYER).presence());
        assertTrue(ArcadeGame.host().runtime().matchForPlayer(PLAYER.getUUID()).isEmpty());
        assertEquals(80.0, PLAYER.position().y());
    }

    @Test
    void deployAndMountSpawnsTheBlueprintAndBringsThePlayerIn() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        assertEquals(ArcadeOutcome.REJECTED, ArcadeGame.deploy(PLAYER, "tank", "blue_deploy"));
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.deploy(PLAYER, "tank", "red_deploy"));

        ActorState tank = match.state().actors().actors().iterator().next();
        assertEquals(Optional.of(TeamId.of("red")), tank.deploymentTeamId());
        assertTrue(SubLevelContainer.getContainer(PLAYER.serverLevel()).getSubLevel(tank.anchorBodyId()) != null);
        assertTrue(ArcadeGame.standsIn(match, PLAYER, "red_deploy"));
        // No seat in the stand-in world: the mount stays pending, then the player is let in unseated.
        assertEquals(PlayerLifeState.DEPLOYING, ArcadeGame.state(match, PLAYER).lifeState());
        ArcadeGame.tick(21);
        assertEquals(PlayerLifeState.ALIVE, ArcadeGame.state(match, PLAYER).lifeState());
    }

    /**
     * Seating needs a chair block and the physics world, which the stand-ins lack: this runtime
     * gets the host's services with only the mounter replaced by one whose driver seat is free.
     */
    @Test
    void deployAndMountSeatsThePlayerInTheActorsDriverSeat() {
        List<MountByTagRequest> seated = new ArrayList<>();
        Mounter freeSeat = new Mounter() {
            @Override
            public PortResult mount(MountRequest request) {
                return PortResult.failure("not asked for");
            }

            @Override
            public MountByTagResult mountFirstMatching(MountByTagRequest request) {
                seated.add(request);
                return MountByTagResult.success(request.candidateBodyIds().getFirst(), MountId.of("driver"));
            }
        };
        ArcadeGameServices services = (ArcadeGameServices) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ArcadeGameServices.class}, (proxy, method, args) ->
                        method.getName().equals("mounter") ? freeSeat : method.invoke(ArcadeGame.host().services(), args));
        ArcadeRuntime runtime = new ArcadeRuntime(new ArcadeRuntimeConfig(new WorldPose("minecraft:overworld", 0.5, 80.0, 0.5)),
                services, ArcadeGame.host().configs(), List.of(new TdmMatchFactory()));
        runtime.installMatch(MatchConfigId.of("test_tdm"));
        MatchRuntime<?> match = runtime.activeMatch().orElseThrow();
        MatchId id = match.state().core().matchId();
        runtime.routeCommand(null, id, new JoinMatchCommand(PLAYER.getUUID()));
        runtime.routeCommand(null, id, new ChooseTeamCommand(PLAYER.getUUID(), TeamId.of("red")));
        runtime.routeCommand(null, id, new ChooseRoleCommand(PLAYER.getUUID(), RoleId.of("crew")));
        assertTrue(runtime.routeCommand(null, id, new DeployAndMountCommand(PLAYER.getUUID(),
                BlueprintEntryId.of("tank"), ArenaAreaId.of("red_deploy"))).isApplied());

        ActorState tank = match.state().actors().actors().iterator().next();
        assertEquals(List.of(tank.anchorBodyId()), seated.getFirst().candidateBodyIds());
        assertEquals(Set.of(ArcadeMatchTags.DRIVER_MOUNT), seated.getFirst().requiredTags());
        assertEquals(PlayerLifeState.ALIVE, ArcadeGame.state(match, PLAYER).lifeState());
        runtime.routeCommand(null, id, new CloseMatchCommand());
    }

    @Test
    void redeployOutsideTheDeployAreaKillsThePlayerBackToTheDeployRoom() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        ArcadeGame.tick(21);
        PLAYER.teleportTo(0.5, 70.0, 0.5);
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, TdmClientCommands.REDEPLOY, TdmClientCommands.RedeployPayload.INSTANCE).outcome());
        // The stand-in player respawns at once: back in the team's deploy room, waiting to deploy.
        assertEquals(1, ((TdmModeState) match.state().mode()).playerStatsById().get(PLAYER.getUUID()).deaths());
        assertEquals(PlayerLifeState.DEPLOYING, ArcadeGame.state(match, PLAYER).lifeState());
        assertTrue(ArcadeGame.standsIn(match, PLAYER, "red_room"));
    }

    @Test
    void tdmEndsAtItsScoreLimit() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        // Routed straight to the runtime: a client command would open a view session for a player with no client.
        ArcadeGame.host().runtime().routeCommand(null, match.state().core().matchId(), new JoinMatchCommand(OTHER.getUUID()));
        ArcadeGame.host().runtime().routeCommand(null, match.state().core().matchId(), new ChooseTeamCommand(OTHER.getUUID(), TeamId.of("blue")));
        ArcadeGame.enlist(match, PLAYER, "red");
        TdmModeState mode = (TdmModeState) match.state().mode();
        for (int kill = 1; kill <= 10; kill++) {
            ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
            ArcadeGame.tick(21);
            PLAYER.die(new DamageSource("player", OTHER));
            assertEquals(kill, mode.score(TeamId.of("blue")));
        }
        assertEquals(Optional.of(TeamId.of("blue")), mode.winnerTeamId());
        assertEquals(MatchPhase.ENDING, match.state().core().phase());
        ArcadeGame.tick(201);
        assertTrue(ArcadeGame.host().runtime().activeMatch().isEmpty());
    }

    @Test
    void closingTheMatchShowsTheBattleSummaryOnTheClient() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.closeMatch();
        assertEquals(BattleSummaryScreen.class, Minecraft.getInstance().screen.getClass().getEnclosingClass());
        Minecraft.getInstance().setScreen(null);
    }

    private static ArcadeOutcome chooseRole(String role) {
        return ArcadeGame.send(PLAYER, TdmClientCommands.CHOOSE_ROLE, new TdmClientCommands.ChooseRolePayload(RoleId.of(role))).outcome();
    }

    private static ArenaRuntimeStatus arenaStatus() {
        return ArcadeGame.host().runtime().arena(ArenaConfigId.of("test_tdm")).orElseThrow().status();
    }
}
