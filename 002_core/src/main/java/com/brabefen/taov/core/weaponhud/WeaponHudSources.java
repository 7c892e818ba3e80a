/*
 * Maps each block entity type to its source descriptor in a process-wide registry guarded by the
 * class lock. Lookups from a block entity go through its type, and isSource is a presence check on
 * that lookup.
 */
package com.brabefen.taov.core.weaponhud;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudSources {
    /**
     * Keys compare by identity, so a lookup needs the same type instance that was registered.
     */
    private static final Map<BlockEntityType<?>, WeaponHudSourceDescriptor<?>> SOURCES = new IdentityHashMap<>();

    private WeaponHudSources() {
    }

    public static synchronized <B extends BlockEntity> void register(
            @NotNull WeaponHudSourceDescriptor<B> descriptor
    ) {
        // A second descriptor for the same type throws, and the first one stays in place.
        WeaponHudSourceDescriptor<?> previous = SOURCES.putIfAbsent(descriptor.sourceType(), descriptor);
        if (previous != null) {
            throw new IllegalStateException("Duplicate Weapon HUD source type registration: " + descriptor.sourceType());
        }
    }

    @NotNull
    public static synchronized Optional<WeaponHudSourceDescriptor<?>> find(@NotNull BlockEntityType<?> type) {
        return Optional.ofNullable(SOURCES.get(type));
    }

    @NotNull
    public static Optional<WeaponHudSourceDescriptor<?>> find(@NotNull BlockEntity source) {
        return find(source.getType());
    }

    public static boolean isSource(@NotNull BlockEntity source) {
        return find(source).isPresent();
    }
}
