/*
 * Bundles a fire request, its physics and the projectile entity to spawn, and rejects any null
 * part at construction. The helpers forward to the request's mount to get the world-space toss
 * position and toss velocity.
 */
package com.brabefen.taov.core.airweapon.projectile;

import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;

import java.util.Objects;

import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AirProjectileSpawnContext(
    AirWeaponFireRequest request,
    AirWeaponPhysics physics,
    Projectile projectile
) {
    public AirProjectileSpawnContext {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(physics, "physics");
        Objects.requireNonNull(projectile, "projectile");
    }

    public @NotNull Vector3d tossPositionWorld() {
        return this.request.mount().tossPositionWorld();
    }

    /**
     * Passes the physics and the body-space aim direction to the mount, so the velocity can differ
     * between recipes fired from the same mount.
     */
    public @NotNull Vector3d tossVelocityWorld() {
        return this.request.mount().tossVelocityWorld(this.physics, this.request.directionInBody());
    }

    public @NotNull Vector3dc directionInBody() {
        return this.request.directionInBody();
    }
}
