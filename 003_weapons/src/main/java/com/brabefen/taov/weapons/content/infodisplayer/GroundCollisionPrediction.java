package com.brabefen.taov.weapons.content.infodisplayer;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Lightweight altitude-trend model for ground-impact warnings.
 */
public final class GroundCollisionPrediction {
    private GroundCollisionPrediction() {
    }

    /** One immutable immediate-below terrain surface height, sampled at a Minecraft game tick. */
    public record TerrainSample(long tick, double surfaceY) {
    }

    /**
     * Least-squares slope of terrain height, with time measured in seconds from the first supplied sample.
     *
     * <p>The collection order is preserved: callers should provide oldest to newest order.</p>
     */
    public static double terrainRiseRate(@NotNull Collection<TerrainSample> samples) {
        // Fewer than two samples give no slope, so terrain is treated as level.
        if (samples.size() < 2) {
            return 0.0;
        }
        // Times are measured from the first sample so the squared seconds stay small even late in
        // a world.
        long originTick = samples.iterator().next().tick();
        double sumT = 0.0;
        double sumY = 0.0;
        double sumTT = 0.0;
        double sumTY = 0.0;
        int count = 0;
        for (TerrainSample sample : samples) {
            // At 20 ticks per second, a sample 10 ticks after the origin is at 0.5 s.
            double seconds = (sample.tick() - originTick) / 20.0;
            sumT += seconds;
            sumY += sample.surfaceY();
            sumTT += seconds * seconds;
            sumTY += seconds * sample.surfaceY();
            count++;
        }
        double denominator = count * sumTT - sumT * sumT;
        // If every sample has the same tick, the fit has no slope, so this reports flat terrain.
        if (Math.abs(denominator) < 1.0e-9) {
            return 0.0;
        }
        return (count * sumTY - sumT * sumY) / denominator;
    }

    /**
     * Time until the vertical position and the terrain surface meet.
     *
     * <p>Units: clearance in meters, every vertical rate in meters per second. Only closing tracks
     * produce a finite estimate; level and opening tracks return infinity.</p>
     */
    public static double timeToImpact(double clearanceMeters,
                                      double terrainRiseRateMps,
                                      double verticalSpeedMps) {
        // This is positive when the terrain rises faster than the craft climbs. With terrain
        // rising at 2 and a vertical speed of -3, it is 5; a clearance of 10 then gives 2 s.
        double closingRate = terrainRiseRateMps - verticalSpeedMps;
        // Negative clearance counts as 0, so a craft already below the surface reports 0 s.
        return Double.isFinite(clearanceMeters)
                && Double.isFinite(closingRate)
                && closingRate > 1.0e-6
                ? Math.max(clearanceMeters, 0.0) / closingRate
                : Double.POSITIVE_INFINITY;
    }
}
