/*
 * Holds shared stock CannonTrackProvider instances; the one shown never yields a track.
 */
package com.brabefen.taov.core.cannon.track;

import com.brabefen.taov.core.cannon.order.CannonTargetTrack;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class CannonTrackProviders {

    /**
     * A single shared instance whose sample ignores its context and always returns empty, and
     * whose targetKey reports empty instead of the default.
     */
    private static final CannonTrackProvider EMPTY = new CannonTrackProvider() {
        @Override
        public @NotNull Optional<CannonTargetTrack> sample(@NotNull CannonTrackContext context) {
            return Optional.empty();
        }

        @Override
        public @NotNull String targetKey() {
            return "empty";
        }
    };

    private CannonTrackProviders() {
    }

    @NotNull
    public static CannonTrackProvider empty() {
        return EMPTY;
    }
}
