// Stand-in for Synaxis' SynaxisClientPhysics: client render views of bodies, read from the same live bodies the server holds (one process); poses are not interpolated between ticks.
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SynaxisClientPhysics {
    private SynaxisClientPhysics() {
    }

    public static Optional<PhysicsRenderView> readRender(BodyId bodyId, float partialTick) {
        return SynaxisPhysics.body(bodyId).map(view -> new PhysicsRenderView(true, view.pose()));
    }

    /** The view of the body holding the block; a block on the ground gets the identity view. */
    public static PhysicsRenderView readSelfRender(Level level, BlockPos pos, float partialTick) {
        return SynaxisPhysics.bodyAt(level, pos)
            .filter(bodyId -> !bodyId.isGround())
            .flatMap(bodyId -> readRender(bodyId, partialTick))
            .orElseGet(() -> new PhysicsRenderView(true, new Pose3d()));
    }
}
