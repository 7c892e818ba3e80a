/*
 * Capture-mode state module that holds the tuning values and every capture point of a match, keyed
 * by arena area id in insertion order. The constructor normalises its inputs: the capture duration
 * and every tick interval are at least 1, and maxCapturePlayers is at least 1. Any per-interval
 * score that is not a positive finite number falls back to a default. The processor reads these
 * values each tick and walks mutablePoints to update the same point objects that points() returns
 * to readers.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.match.state.MatchStateModule;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class CapturePointStateModule implements MatchStateModule {
    private final long captureDurationTicks;
    private final long scoreIntervalTicks;
    private final double scorePerInterval;
    private final long playerCaptureScoreIntervalTicks;
    private final double playerCaptureScorePerInterval;
    private final long playerDefenseScoreIntervalTicks;
    private final double playerDefenseScorePerInterval;
    private final int maxCapturePlayers;
    private final LinkedHashMap<ArenaAreaId, CapturePointState> pointsById = new LinkedHashMap<>();

    public CapturePointStateModule(
            long captureDurationTicks,
            long scoreIntervalTicks,
            double scorePerInterval,
            long playerCaptureScoreIntervalTicks,
            double playerCaptureScorePerInterval,
            long playerDefenseScoreIntervalTicks,
            double playerDefenseScorePerInterval,
            int maxCapturePlayers
    ) {
        // A minimum of 1 keeps the divisor of the processor's per-tick progress rate positive. For
        // example, 0 or -5 becomes 1, which lets a single player capture a point in one tick.
        this.captureDurationTicks = Math.max(1L, captureDurationTicks);
        this.scoreIntervalTicks = Math.max(1L, scoreIntervalTicks);
        this.scorePerInterval = Double.isFinite(scorePerInterval) && scorePerInterval > 0.0D
                ? scorePerInterval
                : 1.0D;
        this.playerCaptureScoreIntervalTicks = Math.max(1L, playerCaptureScoreIntervalTicks);
        this.playerCaptureScorePerInterval = Double.isFinite(playerCaptureScorePerInterval)
                && playerCaptureScorePerInterval > 0.0D
                ? playerCaptureScorePerInterval
                : 1.0D;
        this.playerDefenseScoreIntervalTicks = Math.max(1L, playerDefenseScoreIntervalTicks);
        // Defense falls back to 0.25 per interval, while team and conquer scores fall back to 1.0.
        this.playerDefenseScorePerInterval = Double.isFinite(playerDefenseScorePerInterval)
                && playerDefenseScorePerInterval > 0.0D
                ? playerDefenseScorePerInterval
                : 0.25D;
        this.maxCapturePlayers = Math.max(1, maxCapturePlayers);
    }

    public long captureDurationTicks() {
        return captureDurationTicks;
    }

    public long scoreIntervalTicks() {
        return scoreIntervalTicks;
    }

    public double scorePerInterval() {
        return scorePerInterval;
    }

    public long playerCaptureScoreIntervalTicks() {
        return playerCaptureScoreIntervalTicks;
    }

    public double playerCaptureScorePerInterval() {
        return playerCaptureScorePerInterval;
    }

    public long playerDefenseScoreIntervalTicks() {
        return playerDefenseScoreIntervalTicks;
    }

    public double playerDefenseScorePerInterval() {
        return playerDefenseScorePerInterval;
    }

    public int maxCapturePlayers() {
        return maxCapturePlayers;
    }

    /**
     * Rejects a second point with the same area id; putIfAbsent leaves the first one registered.
     */
    public void addPoint(CapturePointState point) {
        Objects.requireNonNull(point, "point");
        var previous = pointsById.putIfAbsent(point.areaId(), point);
        if (previous != null) {
            throw new IllegalArgumentException("duplicate capture point " + point.areaId().value());
        }
    }

    public Optional<CapturePointState> point(ArenaAreaId areaId) {
        return Optional.ofNullable(pointsById.get(Objects.requireNonNull(areaId, "areaId")));
    }

    /**
     * Unmodifiable list in insertion order; the point objects inside it are the live ones.
     */
    public List<CapturePointState> points() {
        return List.copyOf(pointsById.values());
    }

    /**
     * Live view of the map's values; the processor changes points through it, and it also shows
     * points added later.
     */
    public Collection<CapturePointState> mutablePoints() {
        return pointsById.values();
    }
}
