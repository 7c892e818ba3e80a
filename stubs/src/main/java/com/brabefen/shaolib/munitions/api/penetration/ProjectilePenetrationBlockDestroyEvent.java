// Stand-in for Shaolib Munitions' ProjectilePenetrationBlockDestroyEvent: posted before a penetrating projectile breaks a block; cancel to keep it.
package com.brabefen.shaolib.munitions.api.penetration;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public final class ProjectilePenetrationBlockDestroyEvent extends Event implements ICancellableEvent {
    private final ServerLevel level;
    private final BlockPos blockPos;
    private final BlockState blockState;
    private final Optional<UUID> bodyId;
    private final long projectileId;

    public ProjectilePenetrationBlockDestroyEvent(ServerLevel level, BlockPos blockPos, BlockState blockState, Optional<UUID> bodyId,
                                                  long projectileId) {
        this.level = level;
        this.blockPos = blockPos;
        this.blockState = blockState;
        this.bodyId = bodyId;
        this.projectileId = projectileId;
    }

    public ServerLevel level() {
        return level;
    }

    public BlockPos blockPos() {
        return blockPos;
    }

    public BlockState blockState() {
        return blockState;
    }

    /** The body the block belongs to; empty for world terrain. */
    public Optional<UUID> bodyId() {
        return bodyId;
    }

    public long projectileId() {
        return projectileId;
    }
}
