/*
 * Outcome of a fire attempt: a success flag, a failure reason, a message and the spawned entity,
 * if any. Null fields become NONE, an empty string and an empty Optional. The two factories cover
 * the normal success and failure cases.
 */
package com.brabefen.taov.core.airweapon.fire;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public record AirWeaponFireResult(boolean success, AirWeaponFireFailureReason failureReason, String message, Optional<Entity> entity) {
    public AirWeaponFireResult {
        failureReason = failureReason == null ? AirWeaponFireFailureReason.NONE : failureReason;
        message = message == null ? "" : message;
        entity = entity == null ? Optional.empty() : entity;
    }

    public static @NotNull AirWeaponFireResult success(@Nullable Entity entity) {
        return new AirWeaponFireResult(true, AirWeaponFireFailureReason.NONE, "success", Optional.ofNullable(entity));
    }

    public static @NotNull AirWeaponFireResult failure(@NotNull AirWeaponFireFailureReason reason, @NotNull String message) {
        return new AirWeaponFireResult(false, reason, message, Optional.empty());
    }

    /**
     * Success gives "success"; failure(NOT_READY, "cooldown") gives "not_ready:cooldown".
     */
    public @NotNull String statusText() {
        return success ? "success" : failureReason.name().toLowerCase(Locale.ROOT) + ":" + message;
    }
}
