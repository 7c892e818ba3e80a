// Stand-in for Shaolib Munitions' SmokePayloadEmitter: releases a smoke shell's payload where it bursts.
package com.brabefen.shaolib.munitions.projectile.smoke;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;

import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface SmokePayloadEmitter {
    /** True when the payload was released. */
    boolean emit(ProjectileServerContext<SmokeShellState> context, SmokeShellProperties properties, Vec3 position, Vec3 detonationVelocity);
}
