/*
 * Wraps a non-null resource location that names an actor quota type. The location is parsed from
 * text and printed back in the same form.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ActorQuotaType(ResourceLocation value) {
    public ActorQuotaType {
        Objects.requireNonNull(value, "value");
    }

    public static ActorQuotaType parse(String value) {
        // Null is turned into an empty string before parsing, and tryParse returning null signals
        // bad text.
        ResourceLocation parsed = ResourceLocation.tryParse(Objects.toString(value, ""));
        if (parsed == null) {
            throw new IllegalArgumentException("invalid actor quota type " + value);
        }
        return new ActorQuotaType(parsed);
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
