/*
 * The HUD renderers for a frame, in order. A null list becomes empty, and any other list is copied
 * as unmodifiable, so later changes to the caller's list do not show through.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.List;

public record HudPlan(List<HudRenderer> renderers) {
    public HudPlan {
        renderers = renderers == null ? List.of() : List.copyOf(renderers);
    }

    public static HudPlan empty() {
        return new HudPlan(List.of());
    }
}
