package com.brabefen.taov.arcade.infrastructure.command;

import static com.brabefen.taov.arcade.ArcadeGame.chat;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.ArcadeGame;
import com.brabefen.taov.core.HostTesting;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ArcadeCommandsTest {
    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
    }

    /** The operator's session from the issue: each line answers from the host. */
    @Test
    void configAndMatchEntriesAnswerThroughTheDispatcher() {
        assertTrue(chat("/taov_arcade config status").contains("[Arcade v4] config ready=true errors=0 tutorialDiagnostics=0"));
        // The bundled set is already in the save: installing again keeps every file.
        assertTrue(chat("/taov_arcade config install_test").contains("[Arcade v4] test configs written=0 existing=12"));
        assertTrue(chat("/taov_arcade config reload").contains("[Arcade v4] APPLIED"));
        assertTrue(chat("/taov_arcade match install test_tdm").contains("[Arcade v4] APPLIED"));
        ArcadeGame.tick(20);
        assertTrue(chat("/taov_arcade match close").contains("[Arcade v4] APPLIED"));
        assertTrue(chat("/taov_arcade match close").contains("[Arcade v4] REJECTED: no active match"));
        assertTrue(chat("/taov_arcade match install nope").contains("[Arcade v4] REJECTED: unknown match config nope"));
    }

    @Test
    void configStatusListsEachErrorOfAnInvalidSet() {
        String status;
        try {
            ArcadeGame.writeConfigs("match_mode_configs/bad_mode.json", "{\"matchModeType\": \"ctf\"}");
            status = chat("/taov_arcade config status");
        } finally {
            ArcadeGame.removeConfigs("match_mode_configs/bad_mode.json");
        }
        assertTrue(status.contains("config ready=false errors=1"), status);
        assertTrue(status.contains("[Arcade v4] config error: match mode config bad_mode uses unregistered mode ctf"), status);
    }

    @Test
    void onlyOperatorsReachTheTree() {
        MinecraftServer server = ArcadeGame.HOST.server();
        CommandSourceStack guest = new CommandSourceStack(server, server.overworld(), ArcadeGame.PLAYER.position(), ArcadeGame.PLAYER, 0, "Guest");
        String reply = HostTesting.printed(() -> server.getCommands().performPrefixedCommand(guest, "taov_arcade config status"));
        assertFalse(reply.contains("[Arcade v4]"), reply);
    }

    @Test
    void badArgumentsAnswerWithTheReasonInsteadOfThrowing() {
        assertTrue(chat("/taov_arcade debris info xyz").contains("[Arcade v4] invalid body UUID"));
        assertTrue(chat("/taov_arcade debris info 00000000-0000-0000-0000-000000000001")
                .contains("[Arcade v4] no debris body 00000000-0000-0000-0000-000000000001"));
        assertTrue(chat("/taov_arcade wind_tunnel trim_sample_at 1 2").contains("trim_sample_at needs 3 or 4 numbers"));
        assertTrue(chat("/taov_arcade wind_tunnel trim_grid_range 1 2 3 4 5 6 7 8 x").contains("trim_grid_range: not a number"));
        assertTrue(chat("/taov_arcade repair_debug only laser").contains("unknown repair debug layer; use one of [ray, range"));
        assertTrue(chat("/taov_arcade arena recover nowhere full").contains("[Arcade v4] REJECTED: unknown arena space nowhere"));
    }

    @Test
    void repairDebugLayersChangeAsNamedAndAreReportedAfterEachChange() {
        assertTrue(chat("/taov_arcade repair_debug only body").contains("[Arcade v4] repair debug layers: body"));
        assertTrue(chat("/taov_arcade repair_debug enable ray").contains("repair debug layers: ray,body"));
        assertTrue(chat("/taov_arcade repair_debug disable body").contains("repair debug layers: ray"));
        assertTrue(chat("/taov_arcade repair_debug clear").contains("repair debug layers: off"));
    }
}
