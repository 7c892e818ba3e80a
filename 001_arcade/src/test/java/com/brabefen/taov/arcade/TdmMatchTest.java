/*
 * Drives the team deathmatch mode through the ArcadeGame harness on the test_tdm config. The tests
 * cover installing a match, joining, choosing a team and a role, deploying and mounting a tank,
 * scoring kills, redeploying, ending at the score limit and closing. PLAYER has a client, so its
 * steps go through client commands and their outcomes. OTHER has none, so its commands are routed
 * straight to the runtime. Each test installs its own match, and the @AfterEach hook closes it so
 * the arena is free for the next test. Assertions read the match's core state, the TdmModeState,
 * and the arena status.
 */
package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.infrastructure.client.ui.BattleSummaryScreen;
import com.brabefen.taov.arcade.runtime.arcade.ArcadeOutcome;
import com.brabefen.taov.arcade.runtime.arcade.ArenaRuntimeStatus;
import com.brabefen.taov.arcade.runtime.command.ChooseRoleCommand;
import com.brabefen.taov.arcade.runtime.command.ChooseTeamCommand;
import com.brabefen.taov.arcade.runtime.command.DeployAndMountCommand;
import com.brabefen.taov.arcade.runtime.command.JoinMatchCommand;
import com.brabefen.taov.arcade.runtime.command.MatchCommand;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaConfigId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientCommands;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.MatchPhase;
import com.brabefen.taov.arcade.runtime.match.state.PlayerLifeState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerPresence;
import com.brabefen.taov.arcade.runtime.session.command.ArcadeClientCommands;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TdmMatchTest {
    /** A second player, online but without a client; the stand-in server has no other. */
    private static final ServerPlayer OTHER = ArcadeGame.HOST.server().addPlayer("Other");

    /**
     * Also runs after tests that already closed their match themselves, so closeMatch is then
     * called with no match active.
     */
    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    @Test
    void installingAMatchClaimsItsArenaUntilItCloses() {
        // Installs by match config id through the chat command, and checks the reply for the
        // APPLIED outcome text.
        assertTrue(ArcadeGame.chat("/taov_arcade match install test_tdm").contains("APPLIED"));
        MatchRuntime<?> match = ArcadeGame.host().runtime().activeMatch().orElseThrow();
        assertInstanceOf(TdmModeState.class, match.state().mode());
        assertEquals(MatchPhase.RUNNING, match.state().core().phase());
        assertEquals(ArenaRuntimeStatus.IN_USE, arenaStatus());
        // A second install while a match is active is refused, and the arena stays claimed by the
        // first match.
        assertTrue(ArcadeGame.chat("/taov_arcade match install test_tdm").contains("another match is already active"));
        ArcadeGame.closeMatch();
        // Closing both clears the runtime's active match and hands the arena back as AVAILABLE.
        assertTrue(ArcadeGame.host().runtime().activeMatch().isEmpty());
        assertEquals(ArenaRuntimeStatus.AVAILABLE, arenaStatus());
    }

    @Test
    void playerJoinsChoosesTeamAndRoleThenLeavesToTheLobby() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        // The join payload carries the installed match's id from its core state.
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, ArcadeClientCommands.JOIN_MATCH,
                new ArcadeClientCommands.JoinMatchPayload(match.state().core().matchId())).outcome());
        // A role cannot be chosen before a team: the same "crew" choice is applied once red is
        // chosen.
        assertEquals(ArcadeOutcome.REJECTED, chooseRole("crew"));
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, TdmClientCommands.CHOOSE_TEAM,
                new TdmClientCommands.ChooseTeamPayload(TeamId.of("red"))).outcome());
        // Choosing a team places the player in that team's room area.
        assertTrue(ArcadeGame.standsIn(match, PLAYER, "red_room"));
        // For red, "pilot" is rejected while "crew" is applied, so role choice is checked against
        // the chosen team.
        assertEquals(ArcadeOutcome.REJECTED, chooseRole("pilot"));
        assertEquals(ArcadeOutcome.APPLIED, chooseRole("crew"));
        assertEquals(Optional.of(RoleId.of("crew")), ArcadeGame.state(match, PLAYER).roleId());

        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, ArcadeClientCommands.LEAVE_MATCH,
                ArcadeClientCommands.LeaveMatchPayload.INSTANCE).outcome());
        // After leaving, the player stays in the match state with presence LEFT, but the runtime
        // no longer maps their UUID to a match.
        assertEquals(PlayerPresence.LEFT, ArcadeGame.state(match, PLAYER).presence());
        assertTrue(ArcadeGame.host().runtime().matchForPlayer(PLAYER.getUUID()).isEmpty());
        // The height of 80.0 is where leaving puts the player, outside the arena.
        assertEquals(80.0, PLAYER.position().y());
    }

    @Test
    void deployAndMountSpawnsTheBlueprintAndSeatsThePlayerInItsDriverSeat() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        // A red player cannot deploy into blue's deploy area; the refusal spawns nothing.
        assertEquals(ArcadeOutcome.REJECTED, ArcadeGame.deploy(PLAYER, "tank", "blue_deploy"));
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.deploy(PLAYER, "tank", "red_deploy"));

        // The first actor is the tank, because the rejected deploy added no actor.
        ActorState tank = match.state().actors().actors().iterator().next();
        assertEquals(Optional.of(TeamId.of("red")), tank.deploymentTeamId());
        // The actor's anchor body id resolves to a Sable sub-level in the player's level, so the
        // blueprint was really spawned.
        assertTrue(SubLevelContainer.getContainer(PLAYER.serverLevel()).getSubLevel(tank.anchorBodyId()) != null);
        assertTrue(ArcadeGame.standsIn(match, PLAYER, "red_deploy"));
        // The blueprint's seat marker tags its control chair as the driver seat.
        assertInstanceOf(SeatEntity.class, PLAYER.getVehicle());
        // The body under the seat's block is the tank's anchor body, so the player sits on this
        // tank and not on some other seat.
        assertEquals(Optional.of(tank.anchorBodyId()),
                SynaxisPhysics.bodyAt(PLAYER.serverLevel(), PLAYER.getVehicle().blockPosition()).map(BodyId::id));
        // Mounting the driver seat opens a control chair input session keyed by the player's UUID.
        assertTrue(ControlChairInputManager.sessionOf(PLAYER.getUUID()).isPresent());
        assertEquals(PlayerLifeState.ALIVE, ArcadeGame.state(match, PLAYER).lifeState());

        // Sneaking gets the player off the seat; the chair sees its seat empty on its next tick and ends the session.
        PLAYER.setShiftKeyDown(true);
        // Two ticks: the dismount and then the chair's tick that notices the empty seat.
        ArcadeGame.tick(2);
        assertFalse(PLAYER.isPassenger());
        assertTrue(ControlChairInputManager.sessionOf(PLAYER.getUUID()).isEmpty());
    }

    @Test
    void redeployAfterWalkingOutOfTheDeployAreaCostsAKillAndThePenalty() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        // A blue player in a tank for the red player to kill, so red has a point to lose.
        for (MatchCommand command : new MatchCommand[] {new JoinMatchCommand(OTHER.getUUID()),
                new ChooseTeamCommand(OTHER.getUUID(), TeamId.of("blue")), new ChooseRoleCommand(OTHER.getUUID(), RoleId.of("crew")),
                new DeployAndMountCommand(OTHER.getUUID(), BlueprintEntryId.of("tank"), ArenaAreaId.of("blue_deploy"))}) {
            // The null first argument is passed where a client command would supply its sender.
            // The commands apply in array order: join, team, role, then deploy.
            ArcadeGame.host().runtime().routeCommand(null, match.state().core().matchId(), command);
        }
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        TdmModeState mode = (TdmModeState) match.state().mode();
        // A death whose damage source is PLAYER credits red with one kill, 1.0 points.
        OTHER.die(new DamageSource("player", PLAYER));
        assertEquals(1.0, mode.score(TeamId.of("red")));

        // Seated, the player doesn't walk; sneaking gets them off first.
        PLAYER.setShiftKeyDown(true);
        ArcadeGame.tick(2);
        // The shift key is released before walking, since the walk comes after the dismount.
        PLAYER.setShiftKeyDown(false);
        ArcadeGame.HOST.walk(0.0, 0.0, 14.0);
        // The walk must leave red_deploy, or the redeploy below would not be the out-of-area case.
        assertFalse(ArcadeGame.standsIn(match, PLAYER, "red_deploy"));
        // Redeploying from outside the deploy area counts as a death. Deaths go to 1 and red's
        // score drops from 1.0 to 0.0.
        assertEquals(ArcadeOutcome.APPLIED, ArcadeGame.send(PLAYER, TdmClientCommands.REDEPLOY, TdmClientCommands.RedeployPayload.INSTANCE).outcome());
        // The stand-in player respawns at once: back in the team's deploy room, waiting to deploy.
        assertEquals(1, mode.playerStatsById().get(PLAYER.getUUID()).deaths());
        assertEquals(0.0, mode.score(TeamId.of("red")));
        // The player ends back in DEPLOYING, in red_room.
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
        // Each round deploys the player and kills them with OTHER as the source. Blue's score then
        // equals the round number, and by the tenth kill test_tdm's score limit is reached.
        for (int kill = 1; kill <= 10; kill++) {
            ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
            PLAYER.die(new DamageSource("player", OTHER));
            assertEquals(kill, mode.score(TeamId.of("blue")));
        }
        assertEquals(Optional.of(TeamId.of("blue")), mode.winnerTeamId());
        // Reaching the limit names a winner and moves the phase to ENDING, not straight to closed.
        assertEquals(MatchPhase.ENDING, match.state().core().phase());
        // Within 201 ticks of ENDING the runtime closes the match and no match is active.
        ArcadeGame.tick(201);
        assertTrue(ArcadeGame.host().runtime().activeMatch().isEmpty());
    }

    @Test
    void closingTheMatchShowsTheBattleSummaryOnTheClient() {
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.closeMatch();
        // The shown screen is a class nested in BattleSummaryScreen, so the check compares its
        // enclosing class.
        assertEquals(BattleSummaryScreen.class, Minecraft.getInstance().screen.getClass().getEnclosingClass());
        // Clearing the screen keeps the summary from taking key presses in later tests.
        Minecraft.getInstance().setScreen(null);
    }

    /**
     * Sends CHOOSE_ROLE as PLAYER's client command and returns only its outcome.
     */
    private static ArcadeOutcome chooseRole(String role) {
        return ArcadeGame.send(PLAYER, TdmClientCommands.CHOOSE_ROLE, new TdmClientCommands.ChooseRolePayload(RoleId.of(role))).outcome();
    }

    private static ArenaRuntimeStatus arenaStatus() {
        // orElseThrow fails the test if the test_tdm arena is not registered with the runtime.
        return ArcadeGame.host().runtime().arena(ArenaConfigId.of("test_tdm")).orElseThrow().status();
    }
}
