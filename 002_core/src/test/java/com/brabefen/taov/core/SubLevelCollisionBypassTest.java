package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class SubLevelCollisionBypassTest {
    /** Woven, the player's switch makes Sable's collision let the player walk into a body's block. */
    @Test
    void theSwitchLetsThePlayerThroughABody() {
        ServerPlayer player = CoreGame.HOST.player();
        BlockPos block = new BlockPos(40, 70, 40);
        player.placeBlock(Blocks.STONE, block, null);
        CoreGame.HOST.assemble(block, block);
        player.setPos(39.5, 70.0, 40.5);
        Vec3 step = new Vec3(1.0, 0.0, 0.0);

        assertEquals(Vec3.ZERO, SubLevelEntityCollision.collide(player, step, step, new LevelReusedVectors()).motion);
        CoreGame.chat("/taov_core sublevel_collision_ignore true");
        try {
            assertEquals(step, SubLevelEntityCollision.collide(player, step, step, new LevelReusedVectors()).motion);
        } finally {
            CoreGame.chat("/taov_core sublevel_collision_ignore false");
        }
    }
}
