// Stand-in for Shaolib's ExplosionEvent: posted on the game bus after a Shaolib explosion, with the bodies it damaged.
package com.brabefen.shaolib.api.explosion;

import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;

import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

public final class ExplosionEvent extends Event {
    private final ServerLevel level;
    private final Vec3 center;
    private final float radius;
    private final Optional<ProjectileTraceSnapshot> projectileTrace;
    private final List<ExplosionBodyDamage> bodyDamages;

    public ExplosionEvent(ServerLevel level, Vec3 center, float radius, Optional<ProjectileTraceSnapshot> projectileTrace,
                          List<ExplosionBodyDamage> bodyDamages) {
        this.level = level;
        this.center = center;
        this.radius = radius;
        this.projectileTrace = projectileTrace;
        this.bodyDamages = List.copyOf(bodyDamages);
    }

    public ServerLevel level() {
        return level;
    }

    public Vec3 center() {
        return center;
    }

    public float radius() {
        return radius;
    }

    /** The projectile that detonated, when a projectile caused the explosion. */
    public Optional<ProjectileTraceSnapshot> projectileTrace() {
        return projectileTrace;
    }

    public List<ExplosionBodyDamage> bodyDamages() {
        return bodyDamages;
    }
}
