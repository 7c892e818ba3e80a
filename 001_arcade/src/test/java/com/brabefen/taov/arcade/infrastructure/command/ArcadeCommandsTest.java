/*
 * Drives the operator command tree through the chat helper, which returns what the host printed,
 * and checks each reply's text. It covers config and match entries, a wind-tunnel aero run, the
 * client debug screen, the permission gate, acoustic status for a configured tank, debris counting
 * and cleanup, argument errors, and repair-debug layers. Tests that install a match rely on
 * closeMatch after each test, and the acoustic test writes its own configs and removes them in a
 * finally.
 */
package com.brabefen.taov.arcade.infrastructure.command;

import static com.brabefen.taov.arcade.ArcadeGame.chat;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.shaolib.api.explosion.ShaolibExplosions;
import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.arcade.infrastructure.client.ui.debug.ArcadeDebugScreen;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.core.HostTesting;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArcadeCommandsTest {
    @AfterEach
    void closeMatch() {
        // Several tests install a match; without closing it, a later "no active match" or install
        // reply would depend on test order.
        ArcadeGame.closeMatch();
    }

    /** An operator's config and match entries: each line answers from the host. */
    @Test
    void configAndMatchEntriesAnswerThroughTheDispatcher() {
        // The status line must report a ready config with no errors.
        assertTrue(chat("/taov_arcade config status").contains("[Arcade v4] config ready=true errors=0 tutorialDiagnostics=0"));
        // The bundled set is already in the save: installing again keeps every file.
        assertTrue(chat("/taov_arcade config install_test").contains("[Arcade v4] test configs written=0 existing=12"));
        // Reload, install and close all answer APPLIED; the second close is rejected because the
        // first already removed the match.
        assertTrue(chat("/taov_arcade config reload").contains("[Arcade v4] APPLIED"));
        assertTrue(chat("/taov_arcade match install test_tdm").contains("[Arcade v4] APPLIED"));
        // The match runs 20 ticks before it is closed.
        ArcadeGame.tick(20);
        assertTrue(chat("/taov_arcade match close").contains("[Arcade v4] APPLIED"));
        assertTrue(chat("/taov_arcade match close").contains("[Arcade v4] REJECTED: no active match"));
        // An unknown config name is rejected and named in the reply.
        assertTrue(chat("/taov_arcade match install nope").contains("[Arcade v4] REJECTED: unknown match config nope"));
    }

    /** The rotor joint keeps the free blade turning about its axis alone, so both aero cases settle at the target speed. */
    @Test
    void windTunnelAeroRunConverges() {
        // The expected forward case values are exact, so a change to the aero model or rotor joint
        // must update this line.
        String reply = chat("/taov_arcade wind_tunnel aero");
        assertTrue(reply.contains("case=forward_z20_pitch3 appliedAero=true totalAeroN=320 finalRotorSpeed=29.7"), reply);
        assertTrue(reply.contains("[Arcade v4] wind tunnel aero passed"), reply);
    }

    /** The client's own entry opens the debug panel, whose buttons are the planned components' controls. */
    @Test
    void debugScreenOpensThePanelWhoseJoinButtonJoinsTheMatch() {
        // The match is installed directly rather than by command, so the panel has a match to
        // join.
        MatchRuntime<?> match = ArcadeGame.install("test_tdm");
        // The match's view reaches the client on the next tick.
        ArcadeGame.tick(1);
        chat("/taov_arcade debug_screen");
        // The command opens the screen on the client, which this reads as the current screen.
        assertInstanceOf(ArcadeDebugScreen.class, Minecraft.getInstance().screen);
        // Presses the button labelled "Join Match" and swallows the chat it causes.
        HostTesting.printed(() -> ArcadeGame.HOST.press("Join Match"));
        // Closing the screen keeps it from taking the presses of later tests.
        Minecraft.getInstance().setScreen(null);
        assertTrue(match.state().players().player(ArcadeGame.PLAYER.getUUID()).isPresent());
    }

    @Test
    void onlyOperatorsReachTheTree() {
        MinecraftServer server = ArcadeGame.HOST.server();
        // Same server, level, position and player as usual, but permission level 0, so only the
        // permission differs from the operator's own chat.
        CommandSourceStack guest = new CommandSourceStack(server, server.overworld(), ArcadeGame.PLAYER.position(), ArcadeGame.PLAYER, 0, "Guest");
        String reply = HostTesting.printed(() -> server.getCommands().performPrefixedCommand(guest, "taov_arcade config status"));
        // The tree is hidden from the guest: the dispatcher answers as for a command it does not know.
        assertTrue(reply.contains("[chat] Unknown command at position 0"), reply);
        // No Arcade reply at all shows the command never ran.
        assertFalse(reply.contains("[Arcade v4]"), reply);
    }

    /** A deployed tank whose blueprint entry names a vehicle sound handler, but carries no motor for it. */
    @Test
    void acousticStatusListsEachActorWithItsDefinitionState() {
        // The team config's tank blueprint carries an acoustic_handler tag parameter; the match
        // config pairs that team with the bundled blue team.
        ArcadeGame.writeConfigs(
                "team_configs/loud_red.json", """
                        {"displayName": "Red", "roles": [{"id": "crew", "displayName": "Crew"}],
                         "blueprints": [{"id": "tank", "blueprint": "taov_arcade:test_tank", "actorType": "tank",
                          "tagParams": {"arcade:acoustic_handler": {"type": "taov_arcade:create_motor_vehicle", "profile": "taov_arcade:car"}}}]}""",
                "match_configs/loud.json", """
                        {"displayName": "Loud", "matchMode": "test_tdm", "arena": "test_tdm",
                         "teams": [{"id": "red", "teamConfig": "loud_red"}, {"id": "blue", "teamConfig": "test_blue"}]}""");
        // Declared outside the try so the assertions below run after the finally has already
        // closed the match and removed both configs.
        String status;
        try {
            // Before any match there are no acoustic actors.
            assertTrue(chat("/taov_arcade acoustic status").contains("[Arcade v4] acoustic actors=0 resolved=0"));
            MatchRuntime<?> match = ArcadeGame.install("loud");
            ArcadeGame.enlist(match, ArcadeGame.PLAYER, "red");
            ArcadeGame.deploy(ArcadeGame.PLAYER, "tank", "red_deploy");
            // The acoustic cache takes up the new actor on its next tick.
            ArcadeGame.tick(1);
            status = chat("/taov_arcade acoustic status");
        } finally {
            ArcadeGame.closeMatch();
            ArcadeGame.removeConfigs("team_configs/loud_red.json", "match_configs/loud.json");
        }
        // One actor is counted but none resolved, and the next line gives actor tdm-actor-1's
        // reason.
        assertTrue(status.contains("[Arcade v4] acoustic actors=1 resolved=0"), status);
        assertTrue(status.contains("[Arcade v4] acoustic tdm-actor-1: required leases unavailable"), status);
    }

    /** A blast through a dirt cube breaks it into debris bodies, which clear asks to remove. */
    @Test
    void debrisStatusCountsTheDebrisOfABlastAndItsCleanup() {
        // betweenClosed includes both corners, so this fills a 4x4x4 dirt cube from (400, 64, 400)
        // to (403, 67, 403).
        ServerLevel level = ArcadeGame.HOST.server().overworld();
        BlockPos.betweenClosed(new BlockPos(400, 64, 400), new BlockPos(403, 67, 403))
                .forEach(pos -> level.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL));
        // The blast centre (401.5, 65.5, 401.5) is inside the cube, with power 3.
        ShaolibExplosions.explode(level, new Vec3(401.5, 65.5, 401.5), 3.0F, true, Optional.empty());
        ArcadeGame.tick(1);

        String status = chat("/taov_arcade debris status");
        // (?s) lets .* span lines; the number must start with 1 to 9, so the total is at least
        // one, and nothing is yet requested for cleanup.
        assertTrue(status.matches("(?s).*debris total=[1-9]\\d* cleanupRequested=0 .*"), status);
        // Pulls out the total, for example "debris total=7 cleanupRequested=0 ..." gives "7".
        String total = status.replaceAll("(?s).*debris total=(\\d+).*", "$1");
        // Clear requests cleanup for every debris body, so the same count appears as requested and
        // then as cleanupRequested.
        assertTrue(chat("/taov_arcade debris clear").contains("debris cleanup requested for " + total + " bodies"));
        assertTrue(chat("/taov_arcade debris status").contains("debris total=" + total + " cleanupRequested=" + total));
        // The cleanup removes the bodies, and their records follow, over the next ticks.
        ArcadeGame.tick(2);
        assertTrue(chat("/taov_arcade debris status").contains("[Arcade v4] debris total=0 cleanupRequested=0"));
    }

    @Test
    void badArgumentsAnswerWithTheReasonInsteadOfThrowing() {
        // A string that is not a UUID and a well-formed UUID with no debris body each get their
        // own reason.
        assertTrue(chat("/taov_arcade debris info xyz").contains("[Arcade v4] invalid body UUID"));
        assertTrue(chat("/taov_arcade debris info 00000000-0000-0000-0000-000000000001")
                .contains("[Arcade v4] no debris body 00000000-0000-0000-0000-000000000001"));
        // Two numbers are too few for trim_sample_at; the ninth argument of trim_grid_range is not
        // a number.
        assertTrue(chat("/taov_arcade wind_tunnel trim_sample_at 1 2").contains("trim_sample_at needs 3 or 4 numbers"));
        assertTrue(chat("/taov_arcade wind_tunnel trim_grid_range 1 2 3 4 5 6 7 8 x").contains("trim_grid_range: not a number"));
        // An unknown layer name is answered with the list of valid layers.
        assertTrue(chat("/taov_arcade repair_debug only laser").contains("unknown repair debug layer; use one of [ray, range"));
        assertTrue(chat("/taov_arcade arena recover nowhere full").contains("[Arcade v4] REJECTED: unknown arena space nowhere"));
    }

    @Test
    void repairDebugLayersChangeAsNamedAndAreReportedAfterEachChange() {
        // Layers are listed in a fixed order, not the order enabled: ray comes before body after
        // enabling ray second.
        assertTrue(chat("/taov_arcade repair_debug only body").contains("[Arcade v4] repair debug layers: body"));
        assertTrue(chat("/taov_arcade repair_debug enable ray").contains("repair debug layers: ray,body"));
        assertTrue(chat("/taov_arcade repair_debug disable body").contains("repair debug layers: ray"));
        // With no layers left the report reads "off".
        assertTrue(chat("/taov_arcade repair_debug clear").contains("repair debug layers: off"));
    }
}
