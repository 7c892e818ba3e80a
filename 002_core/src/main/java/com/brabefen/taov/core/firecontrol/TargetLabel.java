/*
 * Label attached to a candidate, identified by a resource location. A null id is rejected.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record TargetLabel(@NotNull ResourceLocation id) {

    public TargetLabel {
        Objects.requireNonNull(id, "id");
    }
}
