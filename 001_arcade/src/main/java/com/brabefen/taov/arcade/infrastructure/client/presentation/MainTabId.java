/*
 * Identifier for a main-screen tab that wraps a non-null ResourceLocation.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record MainTabId(ResourceLocation value) {
    public MainTabId {
        Objects.requireNonNull(value, "value");
    }
}
