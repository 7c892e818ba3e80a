/*
 * Holds one body's accumulated telemetry, decoded from two flat arrays. `decode` reads six longs
 * of counts and eight doubles of timings and volumes per row. It turns the timing doubles into
 * non-negative whole nanoseconds and replaces non-finite volumes with zero. The average accessors
 * divide by the row's own tick count.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry;

public record BuoyancyTelemetryRow(
    int bodyRuntimeId,
    long ticks,
    long dryTicks,
    long pairCount,
    long volumeSampleCount,
    long dragSampleCount,
    long totalNanos,
    long resetNanos,
    long searchNanos,
    long volumeNanos,
    long buoyancyNanos,
    long dragNanos,
    double rawVolume,
    double weightedVolume
) {
    static final int METADATA_WIDTH = 6;
    static final int VALUE_WIDTH = 8;

    /**
     * The row at `index` occupies a fixed slice of each array; index 2, for example, reads
     * metadata[12..17] and values[16..23]. `toIntExact` throws `ArithmeticException` if the id
     * does not fit in an int.
     */
    static BuoyancyTelemetryRow decode(long[] metadata, double[] values, int index) {
        int metadataOffset = index * METADATA_WIDTH;
        int valueOffset = index * VALUE_WIDTH;
        return new BuoyancyTelemetryRow(
            Math.toIntExact(metadata[metadataOffset]),
            metadata[metadataOffset + 1],
            metadata[metadataOffset + 2],
            metadata[metadataOffset + 3],
            metadata[metadataOffset + 4],
            metadata[metadataOffset + 5],
            nanos(values[valueOffset]),
            nanos(values[valueOffset + 1]),
            nanos(values[valueOffset + 2]),
            nanos(values[valueOffset + 3]),
            nanos(values[valueOffset + 4]),
            nanos(values[valueOffset + 5]),
            finiteOrZero(values[valueOffset + 6]),
            finiteOrZero(values[valueOffset + 7])
        );
    }

    public double averageTotalMicros() { return averageMicros(totalNanos); }
    public double averageSearchMicros() { return averageMicros(searchNanos); }
    public double averageVolumeMicros() { return averageMicros(volumeNanos); }
    public double averageBuoyancyMicros() { return averageMicros(buoyancyNanos); }
    public double averageDragMicros() { return averageMicros(dragNanos); }

    /**
     * Per-tick microseconds, with 0.0 for a row that recorded no ticks; for example 3,000,000 ns
     * over 1,000 ticks gives 3.0.
     */
    private double averageMicros(long nanos) {
        return ticks > 0L ? nanos / (ticks * 1_000.0) : 0.0;
    }

    /**
     * NaN, infinite, zero and negative inputs all become 0. Values at or above `Long.MAX_VALUE`
     * are pinned there before rounding, and everything else rounds to the nearest nanosecond.
     */
    private static long nanos(double value) {
        if (!Double.isFinite(value) || value <= 0.0) {
            return 0L;
        }
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(value);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }
}
