/*
 * Keeps a registry of scope render styles keyed by id, in registration order. Every access is
 * synchronized.
 */
package com.brabefen.taov.weapons.content.scope;

import com.brabefen.taov.weapons.TaovWeapons;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ScopeRenderStyles {
    public static final ResourceLocation SIMPLE = TaovWeapons.id("simple");

    private static final Map<ResourceLocation, Style> STYLES = new LinkedHashMap<>();

    private ScopeRenderStyles() {
    }

    public static synchronized void register(@NotNull Style style) {
        // Registering an id twice throws instead of replacing the first style.
        if (STYLES.putIfAbsent(style.id(), style) != null) {
            throw new IllegalArgumentException("Duplicate scope render style " + style.id());
        }
    }

    public static synchronized @NotNull List<Style> values() {
        // Returns an immutable snapshot, so later registrations do not change lists already handed
        // out.
        return List.copyOf(new ArrayList<>(STYLES.values()));
    }

    public static synchronized boolean contains(@NotNull ResourceLocation id) {
        return STYLES.containsKey(id);
    }

    /**
     * The check first means calling this again does not hit the duplicate exception.
     */
    public static void registerDefaults() {
        if (!contains(SIMPLE)) {
            register(new Style(SIMPLE, "Simple"));
        }
    }

    public record Style(@NotNull ResourceLocation id, @NotNull String displayName) {
    }
}
