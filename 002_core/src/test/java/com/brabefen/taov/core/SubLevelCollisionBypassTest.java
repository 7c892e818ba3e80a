/*
 * Checks that the player's collision-ignore switch lets a one-block walk east enter an assembled
 * stone body that blocks the same walk when the switch is off. The switch is turned off again in
 * finally.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SubLevelCollisionBypassTest {
    /** Woven, the player's switch makes Sable's collision let the walking player into a body's block. */
    @Test
    void theSwitchLetsThePlayerWalkThroughABody() {
        ServerPlayer player = CoreGame.HOST.player();
        BlockPos block = new BlockPos(40, 70, 40);
        player.placeBlock(Blocks.STONE, block, null);
        CoreGame.HOST.assemble(block, block);
        player.setPos(39.5, 70.0, 40.5);

        // From x 39.5, next to the block at x 40, a walk of one block east is stopped and the
        // position does not change. With the switch on, the same walk ends at 40.5, inside the
        // body.
        assertEquals(new Vec3(39.5, 70.0, 40.5), CoreGame.HOST.walk(1.0, 0.0, 0.0));
        CoreGame.chat("/taov_core sublevel_collision_ignore true");
        try {
            assertEquals(new Vec3(40.5, 70.0, 40.5), CoreGame.HOST.walk(1.0, 0.0, 0.0));
        } finally {
            CoreGame.chat("/taov_core sublevel_collision_ignore false");
        }
    }
}
