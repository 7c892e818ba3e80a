/*
 * Key for one published block source on a body, made of a kind id plus the block position.
 */
package com.brabefen.taov.core.foundation.runtime.body;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record BodyBlockAddress(@NotNull ResourceLocation kind, @NotNull BlockPos pos) {
    public BodyBlockAddress {
        kind = Objects.requireNonNull(kind, "kind");
        // Stored as an immutable copy so a mutable BlockPos passed in cannot later change the hash
        // of a map key.
        pos = Objects.requireNonNull(pos, "pos").immutable();
    }

    public static @NotNull BodyBlockAddress of(@NotNull ResourceLocation kind, @NotNull BlockPos pos) {
        return new BodyBlockAddress(kind, pos);
    }
}
