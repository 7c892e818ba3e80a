/*
 * Implements a target handle whose position, velocity and bounds are frozen at construction. Each
 * sample returns a snapshot of those values stamped with the requesting tick.
 */
package com.brabefen.taov.core.ai.target;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.primitives.AABBdc;

/**
 * Handle that always samples the same fixed position, velocity and bounds.
 */
public final class FixedAiTargetHandle implements AiTargetHandle {
    private final AiTargetSnapshot reference;

    public FixedAiTargetHandle(
        @Nullable final AiTargetKey key,
        @Nullable final Vector3dc positionWorld,
        @Nullable final Vector3dc velocityWorld,
        @Nullable final AABBdc boundsWorld
    ) {
        // Vectors are copied into new Vector3d instances before the snapshot normalises them; tick
        // 0 is never exposed, because sample substitutes the context's tick.
        this.reference = new AiTargetSnapshot(
            key,
            0L,
            positionWorld == null ? null : new Vector3d(positionWorld),
            velocityWorld == null ? null : new Vector3d(velocityWorld),
            boundsWorld
        );
    }

    @Override
    @NotNull
    public AiTargetKey key() {
        return reference.key();
    }

    @Override
    @NotNull
    public AiTargetSampleResult sample(@NotNull final AiTargetSampleContext context) {
        Objects.requireNonNull(context, "context");
        // If the key is unknown, AiTargetSampleResult downgrades this result to UNAVAILABLE.
        return AiTargetSampleResult.sampled(new AiTargetSnapshot(
            key(),
            context.gameTick(),
            reference.positionWorld(),
            reference.velocityWorld(),
            reference.boundsWorld()
        ));
    }
}
