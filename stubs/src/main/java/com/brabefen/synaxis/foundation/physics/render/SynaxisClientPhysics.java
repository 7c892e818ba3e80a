// Stand-in for Synaxis' SynaxisClientPhysics: client render views of bodies, read from the same live bodies the server holds (one process); poses are not interpolated between ticks.
package com.brabefen.synaxis.foundation.physics.render;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class SynaxisClientPhysics {
    private SynaxisClientPhysics() {
    }

    /** The ground gives an available view with the identity pose; an unknown body gives empty. */
    public static Optional<PhysicsRenderView> readRender(BodyId bodyId, float partialTick) {
        if (bodyId.isGround()) {
            return Optional.of(new PhysicsRenderView(true, true, PhysicsBodyView.ground(bodyId)));
        }
        return SynaxisPhysics.body(bodyId).map(view -> new PhysicsRenderView(true, false, view));
    }

    /** The view of the body holding the block (the ground's when on none). */
    public static Optional<PhysicsRenderView> readRender(Level level, BlockPos pos, float partialTick) {
        return level == null ? Optional.empty() : SynaxisPhysics.bodyAt(level, pos).flatMap(bodyId -> readRender(bodyId, partialTick));
    }

    /** As readRender(level, pos), with the unavailable identity view when there is none. */
    public static PhysicsRenderView readSelfRender(Level level, BlockPos pos, float partialTick) {
        return readRender(level, pos, partialTick).orElseGet(() -> new PhysicsRenderView(false, true,
            PhysicsBodyView.ground(BodyId.ground(level == null ? Level.OVERWORLD : level.dimension()))));
    }
}
