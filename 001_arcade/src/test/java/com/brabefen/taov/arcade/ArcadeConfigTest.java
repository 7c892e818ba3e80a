/*
 * Checks config loading through the chat commands. The bundled set written by ArcadeGame's static
 * install must apply with no errors or tutorial diagnostics. A broken set written into the save
 * must be rejected with specific errors, then removed, after which the configs are ready again.
 */
package com.brabefen.taov.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.runtime.identity.MatchConfigId;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ArcadeConfigTest {
    @Test
    void bundledTestSetInstallsLoadsAndValidates() {
        // INSTALL_REPLY joins the install and reload replies; written=12 existing=0 holds only
        // while the game directory starts without these files.
        assertTrue(ArcadeGame.INSTALL_REPLY.contains("test configs written=12 existing=0"), ArcadeGame.INSTALL_REPLY);
        assertTrue(ArcadeGame.INSTALL_REPLY.contains("[Arcade v4] APPLIED"), ArcadeGame.INSTALL_REPLY);
        assertEquals(List.of(), ArcadeGame.host().configErrors());
        assertEquals(List.of(), ArcadeGame.host().tutorialDiagnostics());
        assertTrue(ArcadeGame.host().configs().matches().keySet()
                .containsAll(Set.of(MatchConfigId.of("test_tdm"), MatchConfigId.of("test_tutorial"))));
    }

    @Test
    void validatorRefusesMissingDeployRoomUnknownModeAndDuplicateArea() {
        // Every area reuses this box through %1$s, so only ids and tags differ: red_deploy appears
        // twice and red has no deploy room, while blue has both.
        String box = "\"area\": {\"type\": \"box\", \"min\": [0, 64, 0], \"max\": [4, 68, 4]}";
        String reply = ArcadeGame.writeConfigs(
                "arena_configs/bad.json", """
                        {"displayName": "Bad", "spaceId": "test_tdm", "areas": [
                         {"id": "red_deploy", "tags": ["arcade:deploy_area", "team:red"], %1$s},
                         {"id": "red_deploy", "tags": ["arcade:deploy_area", "team:red"], %1$s},
                         {"id": "blue_room", "tags": ["arcade:deploy_room", "team:blue"], %1$s},
                         {"id": "blue_deploy", "tags": ["arcade:deploy_area", "team:blue"], %1$s}]}""".formatted(box),
                "match_mode_configs/bad.json", "{\"matchModeType\": \"ctf\"}",
                "match_configs/bad.json", """
                        {"displayName": "Bad", "matchMode": "test_tdm", "arena": "bad",
                         "teams": [{"id": "red", "teamConfig": "test_red"}, {"id": "blue", "teamConfig": "test_blue"}]}""");
        try {
            assertTrue(reply.contains("REJECTED"), reply);
            // containsAll lets the list hold further errors besides these three.
            assertTrue(ArcadeGame.host().configErrors().containsAll(List.of(
                    "arena bad has duplicate area red_deploy",
                    "match mode config bad uses unregistered mode ctf",
                    "tdm match bad has no deploy room for team red")), ArcadeGame.host().configErrors().toString());
            // While any config is invalid, even the valid test_tdm match refuses to install.
            assertTrue(ArcadeGame.chat("/taov_arcade match install test_tdm").contains("arcade config is invalid"));
        } finally {
            // In finally, so a failed assertion cannot leave later tests with a rejected config
            // set.
            ArcadeGame.removeConfigs("arena_configs/bad.json", "match_mode_configs/bad.json", "match_configs/bad.json");
        }
        // After the files are deleted and reloaded, the configs are ready again and bad is gone.
        assertTrue(ArcadeGame.host().configReady());
        assertFalse(ArcadeGame.host().configs().matches().containsKey(MatchConfigId.of("bad")));
    }
}
