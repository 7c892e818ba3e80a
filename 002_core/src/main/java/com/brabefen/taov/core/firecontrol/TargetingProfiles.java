/*
 * Holds targeting profiles from two sources: profiles registered in code, kept in a concurrent
 * map, and data-loaded profiles, kept in a volatile map that is swapped whole on each reload. get
 * checks the data map first, so a data file with the same id overrides a registered profile.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class TargetingProfiles {
    private static final Map<ResourceLocation, TargetingProfile> REGISTERED = new ConcurrentHashMap<>();
    private static volatile Map<ResourceLocation, TargetingProfile> dataProfiles = Map.of();

    private TargetingProfiles() {
    }

    public static void register(@NotNull TargetingProfile profile) {
        REGISTERED.put(profile.id(), profile);
    }

    /**
     * Map.copyOf takes a snapshot, so readers never see a half-built map and later changes to the
     * caller's map do not leak in.
     */
    public static void replaceDataProfiles(@NotNull Map<ResourceLocation, TargetingProfile> profiles) {
        dataProfiles = Map.copyOf(profiles);
    }

    public static @NotNull Optional<TargetingProfile> get(@NotNull ResourceLocation id) {
        TargetingProfile fromData = dataProfiles.get(id);
        return Optional.ofNullable(fromData != null ? fromData : REGISTERED.get(id));
    }
}
