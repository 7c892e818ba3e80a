package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyHit;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.infrastructure.mount.MountPointSampler;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Resolves the physics body a server player refers to: the body whose mount
 * point the player occupies, otherwise the first non-ground body hit by a
 * short Synaxis physics raycast along the player's look direction.
 */
public final class BodyClusterTargetResolver {
    private static final double FALLBACK_RAYCAST_RANGE = 20.0D;

    private BodyClusterTargetResolver() {}

    /**
     * A null sampler is replaced by a fresh one. The occupied mount point takes precedence, and
     * the raycast runs only when the player occupies none.
     */
    public static Optional<BodyId> resolve(ServerPlayer player, MountPointSampler mountPointSampler) {
        MountPointSampler sampler = mountPointSampler == null ? new MountPointSampler() : mountPointSampler;
        return sampler.occupiedBody(player).or(() -> raycast(player));
    }

    /**
     * Casts at most 20 blocks from the eye along the look direction. A ground hit yields empty;
     * the cast does not continue to a body behind it.
     */
    private static Optional<BodyId> raycast(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return Optional.empty();
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(FALLBACK_RAYCAST_RANGE));
        return SynaxisPhysics.spatialQueries()
                .clipBody(
                        level,
                        new Vector3d(eye.x(), eye.y(), eye.z()),
                        new Vector3d(end.x(), end.y(), end.z()),
                        null)
                .map(PhysicsBodyHit::bodyId)
                .filter(bodyId -> !bodyId.isGround());
    }
}
