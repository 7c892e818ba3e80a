/*
 * Supplies target tracks to a battery: sample returns a track for the given context, or empty when
 * there is none.
 */
package com.brabefen.taov.core.cannon.track;

import com.brabefen.taov.core.cannon.order.CannonTargetTrack;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface CannonTrackProvider {

    @NotNull
    Optional<CannonTargetTrack> sample(@NotNull CannonTrackContext context);

    /**
     * Only sample is abstract, so lambda providers all report this default key.
     */
    @NotNull
    default String targetKey() {
        return "unknown_target";
    }
}
