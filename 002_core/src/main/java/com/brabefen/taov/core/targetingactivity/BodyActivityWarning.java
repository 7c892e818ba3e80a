/*
 * Describes one activity warning at a world position: its source type, severity, size in pixels,
 * packed argb value, optional lifetime in ticks and cooldown in ticks.
 */
package com.brabefen.taov.core.targetingactivity;

import java.util.Objects;
import java.util.OptionalInt;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public record BodyActivityWarning(
        @NotNull Vec3 worldPosition,
        @NotNull ResourceLocation sourceType,
        @NotNull TargetingSeverity severity,
        int sizePixels,
        int argb,
        @NotNull OptionalInt ttlTicks,
        int cooldownTicks
) {
    public static final int DEFAULT_TTL_TICKS = 10;

    /**
     * Size must be at least 1, a present TTL at least 1, and cooldown zero or more. The argb value
     * is not checked.
     */
    public BodyActivityWarning {
        Objects.requireNonNull(worldPosition, "worldPosition");
        Objects.requireNonNull(sourceType, "sourceType");
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(ttlTicks, "ttlTicks");
        if (sizePixels <= 0) {
            throw new IllegalArgumentException("Warning size must be positive");
        }
        if (ttlTicks.isPresent() && ttlTicks.getAsInt() <= 0) {
            throw new IllegalArgumentException("Warning TTL must be positive when present");
        }
        if (cooldownTicks < 0) {
            throw new IllegalArgumentException("Warning cooldown cannot be negative");
        }
    }

    /**
     * Falls back to 10 ticks when no TTL was given; for example, OptionalInt.empty() yields 10 and
     * OptionalInt.of(40) yields 40.
     */
    public int effectiveTtlTicks() {
        return ttlTicks.orElse(DEFAULT_TTL_TICKS);
    }
}
