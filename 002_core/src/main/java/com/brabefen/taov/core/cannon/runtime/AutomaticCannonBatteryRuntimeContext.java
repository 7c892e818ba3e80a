/*
 * Bundles everything the runtime needs for one tick. The compact constructor rejects null for the
 * required references and copies the vectors and ammo stacks, so later changes to the caller's
 * objects do not reach the runtime.
 */
package com.brabefen.taov.core.cannon.runtime;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.taov.core.cannon.ballistics.CannonBallistics;
import com.brabefen.taov.core.cannon.identity.CannonBatteryId;
import com.brabefen.taov.core.cannon.mount.CannonMountGroup;

import java.util.List;
import java.util.Objects;
import java.util.function.DoubleSupplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AutomaticCannonBatteryRuntimeContext(
    @NotNull ServerLevel level,
    @NotNull CannonBatteryId batteryId,
    @NotNull CannonMountGroup mounts,
    @NotNull PhysicsBodyView bodyView,
    @NotNull Vector3dc shooterPositionWorld,
    @NotNull Vector3dc shooterVelocityWorld,
    @NotNull CannonBallistics ballistics,
    @NotNull List<ItemStack> ammoStacks,
    @NotNull AutomaticCannonBatteryRuntimeConfig config,
    @NotNull DoubleSupplier gaussian
) {
    public AutomaticCannonBatteryRuntimeContext {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(batteryId, "batteryId");
        Objects.requireNonNull(mounts, "mounts");
        Objects.requireNonNull(bodyView, "bodyView");
        // A null position or velocity becomes the zero vector instead of failing.
        shooterPositionWorld = copyOrZero(shooterPositionWorld);
        shooterVelocityWorld = copyOrZero(shooterVelocityWorld);
        Objects.requireNonNull(ballistics, "ballistics");
        // A null list gives an empty list. Null entries are dropped and each stack is copied into
        // an unmodifiable list, so the runtime's reloadAll calls act on copies, not on the
        // caller's stacks.
        ammoStacks = ammoStacks == null
            ? List.of()
            : ammoStacks.stream().filter(Objects::nonNull).map(ItemStack::copy).toList();
        Objects.requireNonNull(config, "config");
        // Supplies the random values the spread sampler uses after each automatic shot.
        Objects.requireNonNull(gaussian, "gaussian");
    }

    private static @NotNull Vector3d copyOrZero(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }
}
