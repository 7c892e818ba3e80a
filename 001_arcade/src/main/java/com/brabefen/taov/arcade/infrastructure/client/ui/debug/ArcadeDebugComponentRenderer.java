/*
 * Callback that writes one component type's debug lines and buttons.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.debug;

@FunctionalInterface
public interface ArcadeDebugComponentRenderer {

    void render(ArcadeDebugUiContext context, ArcadeDebugComponentSink sink);
}
