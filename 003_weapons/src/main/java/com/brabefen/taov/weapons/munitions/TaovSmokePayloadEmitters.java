/*
 * Provides a smoke payload emitter as a method reference stored in a SmokePayloadEmitter constant.
 * When invoked, it spawns a smoke cloud at the given position through the core effect services of
 * the level's server.
 */
package com.brabefen.taov.weapons.munitions;

import com.brabefen.shaolib.api.projectile.ProjectileServerContext;
import com.brabefen.shaolib.munitions.config.properties.SmokeShellProperties;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokePayloadEmitter;
import com.brabefen.shaolib.munitions.projectile.smoke.SmokeShellState;
import com.brabefen.taov.core.foundation.server.effect.TaovCoreEffectServices;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class TaovSmokePayloadEmitters {
    public static final SmokePayloadEmitter MINECRAFT_SMOKE =
        TaovSmokePayloadEmitters::emitMinecraftSmoke;

    private TaovSmokePayloadEmitters() {
    }

    private static boolean emitMinecraftSmoke(
            @NotNull ProjectileServerContext<SmokeShellState> context,
            @NotNull SmokeShellProperties properties,
            @NotNull Vec3 position,
            @NotNull Vec3 detonationVelocity
    ) {
        ServerLevel level = context.level();
        // Scale and duration come from the shell's properties. The remaining three arguments are
        // fixed literals, so every shell that uses this emitter shares them.
        TaovCoreEffectServices.smokeClouds(level.getServer()).spawn(
                level,
                position,
                properties.smokeScale(),
                properties.smokeDurationTicks(),
                256,
                -8750478,
                0.98F);
        // The method returns true unconditionally, without checking the spawn call.
        return true;
    }
}
