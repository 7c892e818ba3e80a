/*
 * Describes how one block entity type acts as a weapon HUD source: its executor id, its priority,
 * how its seat list is read and written, and, optionally, how its seat optics are captured. The
 * helpers take any block entity and cast it to sourceClass before delegating, so callers can work
 * from a block entity found by its type.
 */
package com.brabefen.taov.core.weaponhud;

import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;
import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshotProvider;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.NotNull;

public record WeaponHudSourceDescriptor<B extends BlockEntity>(
        @NotNull BlockEntityType<B> sourceType,
        @NotNull Class<B> sourceClass,
        @NotNull ResourceLocation executorId,
        int priority,
        @NotNull WeaponHudBindingAccess<B> binding,
        @NotNull Optional<SeatOpticsSnapshotProvider<B>> optics
) {
    public WeaponHudSourceDescriptor {
        // Priority must lie between minus and plus one million inclusive. Anything else fails at
        // construction.
        if (priority < -1000000 || priority > 1000000) {
            throw new IllegalArgumentException("Weapon HUD priority is out of range: " + priority);
        }
    }

    public WeaponHudSourceDescriptor(
            @NotNull BlockEntityType<B> sourceType,
            @NotNull Class<B> sourceClass,
            @NotNull ResourceLocation executorId,
            int priority,
            @NotNull WeaponHudBindingAccess<B> binding
    ) {
        this(sourceType, sourceClass, executorId, priority, binding, Optional.empty());
    }

    @NotNull
    public List<WeaponHudSeatRef> readBinding(@NotNull BlockEntity source) {
        return binding.read(sourceClass.cast(source));
    }

    public void writeBinding(@NotNull BlockEntity source, @NotNull List<WeaponHudSeatRef> seats) {
        binding.write(sourceClass.cast(source), seats);
    }

    @NotNull
    public Optional<SeatOpticsSnapshot> readOptics(@NotNull BlockEntity source) {
        // Returns empty when no optics provider is set or when the provider yields nothing. A
        // source of the wrong class throws ClassCastException.
        return optics.flatMap(provider -> provider.snapshot(sourceClass.cast(source)));
    }
}
