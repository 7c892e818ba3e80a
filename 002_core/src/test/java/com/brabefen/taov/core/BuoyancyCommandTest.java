/*
 * Checks the buoyancy debug commands on an assembled two-block stone column. In vanilla mode, the
 * column with water placed at its lower block reports an upward force of 9.81 and raw 1.0, and
 * both read zero once the column is teleported high above the water. A second test checks that the
 * look-ray target command names the body by its id and its plot centre block.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class BuoyancyCommandTest {
    /** A two-block column whose lower block stands in water floats on that block alone, and is dry once lifted out. */
    @Test
    void aBodyPartlyInWaterIsPushedUpUntilItIsOut() {
        ServerPlayer player = CoreGame.HOST.player();
        // The mode is set here because buoyancy mode is shared game state: CoreCommandsTest leaves
        // it as simplified.
        CoreGame.chat("/taov_core buoyancy mode vanilla");
        ServerLevel level = player.serverLevel();
        BlockPos bottom = new BlockPos(20, 70, 20);
        player.placeBlock(Blocks.STONE, bottom, null);
        player.placeBlock(Blocks.STONE, bottom.above(), null);
        ServerSubLevel body = CoreGame.HOST.assemble(bottom, bottom.above());
        player.placeBlock(Blocks.WATER, bottom, null);
        CoreGame.HOST.tick(1);
        String wet = CoreGame.chat("/taov_core buoyancy at 20.5 71.5 20.5");
        // The probe at y 71.5 is the centre of the upper, dry block, yet it reads 9.81 upward with
        // raw 1.0, which this test treats as the force the one wet block gives the whole body.
        assertTrue(wet.contains("force=(0.0000,9.8100,0.0000)"), wet);
        assertTrue(wet.contains("raw=1.0000"), wet);

        // Teleporting through the physics pipeline moves the body to y 90, far above the water at
        // y 70, with no rotation. The tick that follows refreshes the reading.
        SubLevelContainer.getContainer(level).physicsPipeline().teleport(body, new Vector3d(20.5, 90.0, 20.5), new Quaterniond());
        CoreGame.HOST.tick(1);
        String dry = CoreGame.chat("/taov_core buoyancy at 20.5 90.5 20.5");
        assertTrue(dry.contains("force=(0.0000,0.0000,0.0000)") && dry.contains("raw=0.0000"), dry);
    }

    /** The look ray meets the body's block in the world and names it by its plot position. */
    @Test
    void targetIsTheBodyThePlayerLooksAt() {
        ServerPlayer player = CoreGame.HOST.player();
        BlockPos block = new BlockPos(140, 70, 140);
        player.placeBlock(Blocks.STONE, block, null);
        ServerSubLevel body = CoreGame.HOST.assemble(block, block);
        player.teleportTo(140.5, 70.0, 145.5);
        player.lookAt(new Vec3(140.5, 70.5, 140.5));
        String reply = CoreGame.chat("/taov_core buoyancy target");
        // The reply must pair the body's UUID with its plot centre block, not with the world block
        // at 140, 70, 140 that the ray hit.
        assertTrue(reply.contains("buoyancy body=" + body.getUniqueId() + " target=" + body.getPlot().getCenterBlock().toShortString()), reply);
    }
}
