/*
 * Checks, through a live game host, that a creative motor placed in the world, assembled on its
 * own into a body and ticked once, leaves exactly one active CreativeMotor lease under that body's
 * id.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockSourceLeases;
import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class BodyBlockLeaseTest {
    /** Woven, a creative motor on a body leases its block to that body on each tick. */
    @Test
    void aCreativeMotorOnABodyIsLeasedToIt() {
        ServerPlayer player = CoreGame.HOST.player();
        ServerLevel level = player.serverLevel();
        BlockPos pos = new BlockPos(100, 70, 100);
        player.placeBlock(AllBlocks.CREATIVE_MOTOR, pos, Direction.UP);
        ServerSubLevel body = CoreGame.HOST.assemble(pos, pos);
        CoreGame.HOST.tick(1);
        // The lease is compared by the block's position in the body's plot, which for this
        // one-block body is its centre block, and not by the world position pos. List.of also
        // fixes the count at exactly one lease.
        assertEquals(List.of(new BodyBlockSourceLeases.CreativeMotor(body.getPlot().getCenterBlock())),
                BodyBlockNetworkService.activeObjects(level, new BodyId(level.dimension(), body.getUniqueId()),
                        BodyBlockSourceLeases.CreativeMotor.class));
    }
}
