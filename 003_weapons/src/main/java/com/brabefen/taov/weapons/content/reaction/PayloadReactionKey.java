/*
 * Lookup key that pairs a launcher id with a payload id. As a record it compares by both ids, so
 * keys built from equal ids find the same table entry. Nulls are rejected at construction.
 */
package com.brabefen.taov.weapons.content.reaction;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record PayloadReactionKey(
    ResourceLocation launcher,
    ResourceLocation payload
) {

    public PayloadReactionKey {
        launcher = Objects.requireNonNull(launcher, "launcher");
        payload = Objects.requireNonNull(payload, "payload");
    }

    @NotNull
    public static PayloadReactionKey of(@NotNull ResourceLocation launcher, @NotNull ResourceLocation payload) {
        return new PayloadReactionKey(launcher, payload);
    }
}
