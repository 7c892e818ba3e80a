/*
 * Describes one projectile kind keyed by an id. It supplies the physics for a fire request and
 * carries out the firing itself. The defaults accept every request and supply no extra property,
 * and implementations may override either.
 */
package com.brabefen.taov.core.airweapon.projectile;

import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireResult;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public interface AirProjectileRecipe {
    @NotNull ResourceLocation id();

    default @NotNull Optional<Object> property(@NotNull AirWeaponFireRequest request) {
        return Optional.empty();
    }

    @NotNull AirWeaponPhysics physics(@NotNull AirWeaponFireRequest request);

    default boolean supports(@NotNull AirWeaponFireRequest request) {
        return true;
    }

    @NotNull AirWeaponFireResult fire(@NotNull AirWeaponFireRequest request);
}
