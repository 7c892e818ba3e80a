/*
 * Callback shapes for work done on a shaolib projectile after it spawns, given the fire request
 * and the projectile's handle; noop builds a GenericProcessor whose body is empty.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ShaolibProjectileProcessor<S extends ProjectileServerState> {
    void apply(@NotNull AirWeaponFireRequest request, @NotNull ProjectileHandle<S> handle);

    @NotNull
    static <S extends ProjectileServerState> GenericProcessor<S> noop() {
        return (request, handle) -> {
        };
    }

    @FunctionalInterface
    interface GenericProcessor<S extends ProjectileServerState> {
        void apply(@NotNull AirWeaponFireRequest request, @NotNull ProjectileHandle<S> handle);
    }
}
