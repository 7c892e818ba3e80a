/*
 * Registry mapping executor ids to types, consulted by the runtime on each tick, each frame and
 * each exit. Registering a second type under an id already in use throws and keeps the first. Both
 * methods synchronize on the class.
 */
package com.brabefen.taov.core.weaponhud.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudExecutors {

    private static final Map<ResourceLocation, WeaponHudExecutorType<?, ?>> TYPES = new LinkedHashMap<>();

    private WeaponHudExecutors() {
    }

    public static synchronized void register(@NotNull WeaponHudExecutorType<?, ?> type) {
        WeaponHudExecutorType<?, ?> previous = TYPES.putIfAbsent(type.id(), type);
        if (previous != null) throw new IllegalStateException("Duplicate Weapon HUD executor: " + type.id());
    }

    public static synchronized Optional<WeaponHudExecutorType<?, ?>> find(@NotNull ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }
}
