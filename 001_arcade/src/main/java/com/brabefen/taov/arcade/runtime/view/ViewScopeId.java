/*
 * Names a view scope by resource location; a null value is rejected.
 */
package com.brabefen.taov.arcade.runtime.view;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ViewScopeId(ResourceLocation value) {
    public ViewScopeId {
        Objects.requireNonNull(value, "value");
    }
}
