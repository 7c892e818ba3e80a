// Stand-in for Shaolib's ProjectileHitEvent: posted on the game bus when a projectile strikes a block.
package com.brabefen.shaolib.api.projectile.event;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public final class ProjectileHitEvent extends Event {
    private final ServerLevel level;
    private final long projectileId;
    private final Kind kind;
    private final ImpactResult impactResult;
    private final BlockPos blockPos;
    private final Optional<UUID> bodyId;
    private final Optional<BlockMassSnapshot> destroyedBlock;
    private final Vec3 impactVelocity;

    public ProjectileHitEvent(ServerLevel level, long projectileId, Kind kind, ImpactResult impactResult, BlockPos blockPos,
                              Optional<UUID> bodyId, Optional<BlockMassSnapshot> destroyedBlock, Vec3 impactVelocity) {
        this.level = level;
        this.projectileId = projectileId;
        this.kind = kind;
        this.impactResult = impactResult;
        this.blockPos = blockPos;
        this.bodyId = bodyId;
        this.destroyedBlock = destroyedBlock;
        this.impactVelocity = impactVelocity;
    }

    public ServerLevel level() {
        return level;
    }

    public long projectileId() {
        return projectileId;
    }

    public Kind kind() {
        return kind;
    }

    public ImpactResult impactResult() {
        return impactResult;
    }

    public BlockPos blockPos() {
        return blockPos;
    }

    public Optional<UUID> bodyId() {
        return bodyId;
    }

    /** The block the projectile broke through, when it broke one. */
    public Optional<BlockMassSnapshot> destroyedBlock() {
        return destroyedBlock;
    }

    public Vec3 impactVelocity() {
        return impactVelocity;
    }

    public enum Kind {
        WORLD_BLOCK,
        BODY_BLOCK
    }

    public enum ImpactResult {
        PENETRATED,
        STOPPED,
        /** The outcome could not be decided (e.g. the struck block was removed meanwhile). */
        UNCERTAIN
    }
}
