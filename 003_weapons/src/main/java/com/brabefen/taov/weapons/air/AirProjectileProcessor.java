/*
 * Callback shape that adjusts a newly created air-launched projectile using the fire request, plus
 * an adapter that lets a typed processor run on any Projectile.
 */
package com.brabefen.taov.weapons.air;

import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;

import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface AirProjectileProcessor<T extends Projectile> {
    @NotNull
    T apply(@NotNull AirWeaponFireRequest request, @NotNull T projectile);

    @NotNull
    static <T extends Projectile> GenericProcessor wrap(
            @NotNull Class<T> type,
            @NotNull AirProjectileProcessor<? super T> processor
    ) {
        // Projectiles not of the given type pass through unchanged. The result is always the
        // projectile passed in, and the typed processor's return value is not used.
        return (request, projectile) -> {
            if (type.isInstance(projectile)) {
                processor.apply(request, type.cast(projectile));
            }
            return projectile;
        };
    }

    /**
     * Untyped form that recipes store, built by wrap.
     */
    @FunctionalInterface
    interface GenericProcessor {
        @NotNull
        Projectile apply(@NotNull AirWeaponFireRequest request, @NotNull Projectile projectile);
    }
}
