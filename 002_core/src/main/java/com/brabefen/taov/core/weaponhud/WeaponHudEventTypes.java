/*
 * Keeps a process-wide registry of event types, keyed by id and kept in registration order.
 * Register and find are synchronized on the class, so they can be called from different threads.
 */
package com.brabefen.taov.core.weaponhud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudEventTypes {
    private static final Map<ResourceLocation, WeaponHudEventType<?>> TYPES = new LinkedHashMap<>();

    private WeaponHudEventTypes() {
    }

    public static synchronized <E extends WeaponHudEvent> WeaponHudEventType<E> register(
            @NotNull WeaponHudEventType<E> type
    ) {
        // putIfAbsent keeps the first type registered for an id. A second type with that id throws
        // instead of replacing it.
        WeaponHudEventType<?> previous = TYPES.putIfAbsent(type.id(), type);
        if (previous != null) {
            throw new IllegalStateException("Duplicate Weapon HUD event type: " + type.id());
        }
        return type;
    }

    @NotNull
    public static synchronized Optional<WeaponHudEventType<?>> find(@NotNull ResourceLocation id) {
        return Optional.ofNullable(TYPES.get(id));
    }
}
