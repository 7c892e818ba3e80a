/*
 * Builds translation keys under one fixed, dot-terminated prefix and wraps them as translatable
 * chat components.
 */
package com.brabefen.taov.core.foundation.lang;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Lightweight translation accessor that builds keys under a fixed prefix.
 */
public final class TaovUiText {
    private final String prefix;

    private TaovUiText(@NotNull String prefix) {
        String resolved = Objects.requireNonNull(prefix, "prefix");
        if (resolved.isBlank()) {
            throw new IllegalArgumentException("Translation prefix must not be blank");
        }
        // Appends a dot only when it is missing: gui.mymod becomes gui.mymod., and gui.mymod.
        // stays as it is, so key can append the suffix directly.
        this.prefix = resolved.endsWith(".") ? resolved : resolved + ".";
    }

    public static TaovUiText prefixed(@NotNull String prefix) {
        return new TaovUiText(prefix);
    }

    public static TaovUiText gui(@NotNull String modId) {
        Objects.requireNonNull(modId, "modId");
        return prefixed("gui." + modId);
    }

    /**
     * Blank suffixes are rejected; with gui("mymod"), key("title") returns gui.mymod.title.
     */
    public String key(@NotNull String key) {
        String resolved = Objects.requireNonNull(key, "key");
        if (resolved.isBlank()) {
            throw new IllegalArgumentException("Translation key suffix must not be blank");
        }
        return prefix + resolved;
    }

    public MutableComponent text(@NotNull String key, Object... args) {
        return Component.translatable(key(key), args);
    }
}
