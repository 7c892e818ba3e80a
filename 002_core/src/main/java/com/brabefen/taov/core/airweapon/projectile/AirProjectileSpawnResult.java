/*
 * Outcome of a spawn attempt: a success flag, a failure reason, a message and an optional entity.
 * Null inputs are replaced with NONE, empty text and an empty Optional.
 */
package com.brabefen.taov.core.airweapon.projectile;

import com.brabefen.taov.core.airweapon.fire.AirWeaponFireFailureReason;

import java.util.Optional;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record AirProjectileSpawnResult(
    boolean success,
    AirWeaponFireFailureReason failureReason,
    String message,
    Optional<Entity> entity
) {
    public AirProjectileSpawnResult {
        failureReason = failureReason == null ? AirWeaponFireFailureReason.NONE : failureReason;
        message = message == null ? "" : message;
        entity = entity == null ? Optional.empty() : entity;
    }

    /**
     * A null entity still counts as success and yields an empty entity Optional.
     */
    public static @NotNull AirProjectileSpawnResult success(@Nullable Entity entity) {
        return new AirProjectileSpawnResult(true, AirWeaponFireFailureReason.NONE, "success", Optional.ofNullable(entity));
    }

    /**
     * Failures built here carry no entity, whatever the reason.
     */
    public static @NotNull AirProjectileSpawnResult failure(@NotNull AirWeaponFireFailureReason reason, @NotNull String message) {
        return new AirProjectileSpawnResult(false, reason, message, Optional.empty());
    }
}
