/*
 * Keeps a bounded window of observations of one target, ordered by game tick, oldest first. add
 * accepts a sample only if it is newer than the last one, and a sample with the same tick replaces
 * the last one. It then trims the oldest samples, first by count and then by time horizon, and
 * neither trim reduces the window below two samples.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class FireControlTrackHistory {

    private final Deque<TargetObservation> observations = new ArrayDeque<>();

    public void clear() {
        observations.clear();
    }

    public void add(@NotNull TargetObservation observation, int maximumSamples, double horizonSeconds) {
        // An older tick is silently ignored, and an equal tick replaces the newest sample.
        if (!observations.isEmpty() && observation.gameTick() <= observations.getLast().gameTick()) {
            if (observation.gameTick() != observations.getLast().gameTick()) {
                return;
            }
            observations.removeLast();
        }
        observations.addLast(observation);
        // The count limit is at least 2. The horizon is floored at 0.05 seconds, which is one
        // tick. For example, 1.5 seconds rounds to 30 ticks.
        int limit = Math.max(2, maximumSamples);
        long horizonTicks = Math.max(1L, Math.round(Math.max(0.05, horizonSeconds) * 20.0));
        while (observations.size() > limit) {
            observations.removeFirst();
        }
        long newest = observations.getLast().gameTick();
        // Keeps two samples even if they are older than the horizon. With a newest tick of 100, a
        // horizon of 30 and samples at 60, 65 and 100, only 60 is removed.
        while (observations.size() > 2 && newest - observations.getFirst().gameTick() > horizonTicks) {
            observations.removeFirst();
        }
    }

    public int size() {
        return observations.size();
    }

    public @NotNull List<TargetObservation> snapshot() {
        // Immutable copy, oldest first.
        return List.copyOf(new ArrayList<>(observations));
    }
}
