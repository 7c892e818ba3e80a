/*
 * Binds an id and a priority to a selector, and delegates matching to that selector.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record TargetingProfile(
    @NotNull ResourceLocation id,
    @NotNull TargetSelector selector,
    double priority
) {
    public TargetingProfile {
        id = Objects.requireNonNull(id, "id");
        selector = Objects.requireNonNull(selector, "selector");
        // A NaN or infinite priority becomes 0.0, so comparisons between priorities stay well
        // defined.
        priority = Double.isFinite(priority) ? priority : 0.0;
    }

    public boolean matches(@NotNull TargetSelectionContext context) {
        return selector.matches(context);
    }
}
