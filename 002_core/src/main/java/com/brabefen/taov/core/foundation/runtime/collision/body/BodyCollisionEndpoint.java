package com.brabefen.taov.core.foundation.runtime.collision.body;

import com.brabefen.synaxis.foundation.physics.BodyId;

import java.util.Objects;

import net.minecraft.core.BlockPos;

/**
 * Identity for one endpoint of a body collision pair.
 *
 * A Body endpoint carries both its BodyId and its Sable runtime ID; a World
 * endpoint carries the block position that was hit.
 */
public sealed interface BodyCollisionEndpoint
        permits BodyCollisionEndpoint.Body, BodyCollisionEndpoint.World {
    /**
     * id must be non-null. runtimeId is not checked and may be any int.
     */
    record Body(BodyId id, int runtimeId) implements BodyCollisionEndpoint {
        public Body {
            Objects.requireNonNull(id, "id");
        }
    }

    record World(BlockPos blockPos) implements BodyCollisionEndpoint {
        public World {
            // immutable() stores a copy that cannot change, even when the caller passed a mutable
            // position.
            blockPos = Objects.requireNonNull(blockPos, "blockPos").immutable();
        }
    }
}
