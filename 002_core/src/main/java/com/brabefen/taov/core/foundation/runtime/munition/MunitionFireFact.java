/*
 * Immutable NeoForge bus event carrying a projectile handle, an optional UUID and a world
 * position, each exposed through a plain getter.
 */
package com.brabefen.taov.core.foundation.runtime.munition;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;

import org.jetbrains.annotations.NotNull;

public final class MunitionFireFact extends Event {
    private final ProjectileHandle<?> projectile;
    private final Optional<UUID> fireBodyId;
    private final Vec3 position;

    public MunitionFireFact(
        @NotNull ProjectileHandle<?> projectile,
        @NotNull Optional<UUID> fireBodyId,
        @NotNull Vec3 position
    ) {
        this.projectile = Objects.requireNonNull(projectile, "projectile");
        // A null Optional is stored as empty, so fireBodyId() never returns null, while a null
        // projectile or position throws NullPointerException instead.
        this.fireBodyId = fireBodyId == null ? Optional.empty() : fireBodyId;
        this.position = Objects.requireNonNull(position, "position");
    }

    public @NotNull ProjectileHandle<?> projectile() {
        return projectile;
    }

    public @NotNull Optional<UUID> fireBodyId() {
        return fireBodyId;
    }

    public @NotNull Vec3 position() {
        return position;
    }
}
