/*
 * Immutable description of one discovered target, with its track key, dimension, reference,
 * labels, relation to the observer, priority and expiry tick.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public record FireControlTargetCandidate(
        @NotNull TargetTrackKey key,
        @NotNull ResourceKey<Level> dimension,
        @NotNull TargetReference reference,
        @NotNull Set<TargetLabel> labels,
        @NotNull TargetRelation relation,
        double priority,
        long expiresAtTick
) {

    /**
     * Normalises input. Null labels become an empty set, and labels are copied so the caller
     * cannot change them later. A null relation becomes NEUTRAL, and a NaN or infinite priority
     * becomes 0.0.
     */
    public FireControlTargetCandidate {
        key = Objects.requireNonNull(key, "key");
        dimension = Objects.requireNonNull(dimension, "dimension");
        reference = Objects.requireNonNull(reference, "reference");
        labels = labels == null ? Set.of() : Set.copyOf(labels);
        relation = Objects.requireNonNullElse(relation, TargetRelation.NEUTRAL);
        priority = Double.isFinite(priority) ? priority : 0.0;
    }
}
