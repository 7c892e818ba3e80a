/*
 * Checks that a tank whose blueprint carries the arcade:destroy_in_water tag is destroyed once
 * water fills the block at its anchor. The test writes a red team config whose tank has the tag,
 * and a match config pitting it against test_blue on the test_tdm mode and arena. It then installs
 * the match, deploys, ticks once on dry land, places water and ticks again. The @AfterEach hook
 * closes the match and removes both written configs so later config reloads do not pick them up.
 */
package com.brabefen.taov.arcade;

import static com.brabefen.taov.arcade.ArcadeGame.PLAYER;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmModeState;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Red's tanks carry the water hazard tag; water placed where one stands destroys it. */
class WaterHazardTest {
    @AfterEach
    void closeMatch() {
        ArcadeGame.closeMatch();
        ArcadeGame.removeConfigs("team_configs/wet_red.json", "match_configs/water_tdm.json");
    }

    @Test
    void aTankInWaterIsDestroyed() {
        // wet_red's only blueprint, "tank", carries the water tag, so any tank red deploys in this
        // match is subject to it.
        ArcadeGame.writeConfigs(
                "team_configs/wet_red.json", """
                        {"displayName": "Red", "tags": [],
                         "roles": [{"id": "crew", "displayName": "Crew", "loadout": []}],
                         "blueprints": [{"id": "tank", "blueprint": "taov_arcade:test_tank", "displayName": "Tank",
                          "tags": ["arcade:destroy_in_water"], "actorType": "tank", "limit": 0}]}""",
                "match_configs/water_tdm.json", """
                        {"displayName": "Water", "matchMode": "test_tdm", "arena": "test_tdm",
                         "teams": [{"id": "red", "teamConfig": "wet_red"}, {"id": "blue", "teamConfig": "test_blue"}]}""");
        // water_tdm reuses test_tdm's mode config and arena, with red swapped for wet_red.
        MatchRuntime<?> match = ArcadeGame.install("water_tdm");
        ArcadeGame.enlist(match, PLAYER, "red");
        ArcadeGame.deploy(PLAYER, "tank", "red_deploy");
        // A tick on dry land leaves the tank whole.
        ArcadeGame.tick(1);
        ActorState tank = match.state().actors().actors().iterator().next();
        TdmModeState mode = (TdmModeState) match.state().mode();
        // One tick on dry land leaves the actor alive, so the later destruction comes from the
        // water and not from deploying.
        assertFalse(mode.actorDestroyed(tank.actorId()));

        // The anchor position is the sub-level's logical pose in world coordinates.
        Vector3d anchor = SubLevelContainer.getContainer(PLAYER.serverLevel()).getSubLevel(tank.anchorBodyId()).logicalPose().position();
        // BlockPos.containing floors each coordinate, giving the block that holds the anchor
        // point; true means the water was placed.
        assertTrue(PLAYER.placeBlock(Blocks.WATER, BlockPos.containing(anchor.x, anchor.y, anchor.z), null));
        ArcadeGame.tick(1);
        // A single tick with water at the anchor is enough for the mode to mark the actor
        // destroyed.
        assertTrue(mode.actorDestroyed(tank.actorId()));
    }
}
