/*
 * Pairs a tab identifier and title with the renderer that builds its content. All three parts must
 * be non-null.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public record MainTabPlan(
        MainTabId id,
        Component title,
        MainTabRenderer renderer
) {
    public MainTabPlan {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        Objects.requireNonNull(renderer, "renderer");
    }
}
