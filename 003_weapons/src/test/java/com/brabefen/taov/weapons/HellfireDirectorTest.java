/*
 * Checks that a hell fire director facing north picks up a body in its line of sight. A single
 * stone block twelve blocks ahead is assembled into its own body, and after five ticks the
 * director must report that body's id, built from the level's dimension and the body's unique id.
 */
package com.brabefen.taov.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.weapons.content.hellfire.HellFireDirectorBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class HellfireDirectorTest {
    @Test
    void directorTracksABodyInClearSightAhead() {
        BlockPos director = new BlockPos(0, 80, 160);
        HellFireDirectorBlockEntity directorEntity = WeaponsGame.place("hell_fire_director", director, Direction.NORTH);
        // A negative z offset is north, so the target lies straight ahead of the director.
        BlockPos target = director.offset(0, 0, -12);
        WeaponsGame.LEVEL.setBlock(target, Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel body = WeaponsGame.HOST.assemble(target, target);

        WeaponsGame.tick(5);

        assertEquals(Optional.of(new BodyId(WeaponsGame.LEVEL.dimension(), body.getUniqueId())), directorEntity.trackedBody());
    }
}
