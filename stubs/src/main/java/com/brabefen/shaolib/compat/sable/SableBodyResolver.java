// Stand-in for Shaolib's Sable compat SableBodyResolver: resolves blocks and frames of Sable bodies through Synaxis physics.
package com.brabefen.shaolib.compat.sable;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4dc;

public final class SableBodyResolver implements BlockBodyResolver {
    public static final SableBodyResolver INSTANCE = new SableBodyResolver();

    private SableBodyResolver() {
    }

    /** The ground counts as no body. */
    @Override
    public Optional<UUID> bodyId(Level level, BlockPos pos) {
        return SynaxisPhysics.bodyAt(level, pos).filter(body -> !body.isGround()).map(BodyId::id);
    }

    @Override
    public Map<UUID, Matrix4dc> bodyFrames(Level level) {
        Map<UUID, Matrix4dc> frames = new LinkedHashMap<>();
        for (BodyId body : SynaxisPhysics.liveBodies(level)) {
            SynaxisPhysics.body(body).filter(view -> !view.isEmpty()).ifPresent(view -> frames.put(body.id(), view.modelToWorld()));
        }
        return frames;
    }
}
