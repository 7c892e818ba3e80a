/*
 * A single-method hook that turns a spawn context into a spawn result and can be written as a
 * lambda.
 */
package com.brabefen.taov.core.airweapon.projectile;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface AirProjectileSpawnAdapter {
    @NotNull AirProjectileSpawnResult spawn(@NotNull AirProjectileSpawnContext context);
}
