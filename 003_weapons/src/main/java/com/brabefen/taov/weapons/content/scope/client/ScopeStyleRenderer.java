/*
 * A callback that draws one scope style from a ScopeRenderContext.
 */
package com.brabefen.taov.weapons.content.scope.client;

@FunctionalInterface
public interface ScopeStyleRenderer {
    void render(ScopeRenderContext context);
}
