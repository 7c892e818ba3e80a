/*
 * Describes one candidate target for selector matching: its labels, its relation and its distance.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public record TargetSelectionContext(
    @NotNull Set<TargetLabel> labels,
    @NotNull TargetRelation relation,
    double distance
) {
    /**
     * Nulls become an empty set and NEUTRAL. A negative, NaN or infinite distance becomes positive
     * infinity, so it fails any Distance selector with a finite maximum.
     */
    public TargetSelectionContext {
        labels = labels == null ? Set.of() : Set.copyOf(labels);
        relation = Objects.requireNonNullElse(relation, TargetRelation.NEUTRAL);
        distance = Double.isFinite(distance) && distance >= 0.0
            ? distance
            : Double.POSITIVE_INFINITY;
    }
}
