/*
 * Helper for block entities that feed leases into their body's network: it finds the non-ground
 * body under a block entity and publishes a lease addressed by a kind and that block entity's
 * position.
 */
package com.brabefen.taov.core.foundation.runtime.body;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class BodyBlockSourceLeasePublisher {

    private BodyBlockSourceLeasePublisher() {
    }

    public static Optional<BodyId> ownerBody(BlockEntity blockEntity, ServerLevel level) {
        return SynaxisPhysics.bodyAt(level, blockEntity.getBlockPos())
                .filter(bodyId -> !bodyId.isGround());
    }

    public static void publish(
            BlockEntity blockEntity,
            BodyId ownerBody,
            ResourceLocation kind,
            Object lease
    ) {
        // A client-side level, a block entity without a level, and a missing or ground owner all
        // return without publishing.
        if (!(blockEntity.getLevel() instanceof ServerLevel level) || ownerBody == null || ownerBody.isGround()) {
            return;
        }
        BlockPos pos = blockEntity.getBlockPos();
        BodyBlockNetworkService.publish(level, ownerBody, BodyBlockAddress.of(kind, pos), lease);
    }
}
