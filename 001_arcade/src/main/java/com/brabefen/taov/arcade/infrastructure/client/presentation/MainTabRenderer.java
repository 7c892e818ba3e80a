/*
 * Builds the LowDragLib UI element for one main-screen tab from its render context.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface MainTabRenderer {
    @NotNull
    UIElement render(@NotNull MainTabRenderContext context);
}
