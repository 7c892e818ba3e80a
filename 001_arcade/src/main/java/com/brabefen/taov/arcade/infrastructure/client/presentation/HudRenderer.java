/*
 * Callback that draws one HUD element from a HudRenderContext; can be written as a lambda.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

@FunctionalInterface
public interface HudRenderer {
    void render(HudRenderContext context);
}
