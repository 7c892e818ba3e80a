/*
 * Turns a drained buoyancy telemetry snapshot into a CSV file and a whole-run summary. `write`
 * picks a per-dimension, millisecond-stamped file under the game directory's debug/taov_core
 * folder. It builds the `Summary` from the snapshot before writing, then writes one header line
 * and one line per row through `toCsv`. Per-tick summary figures divide by the status step count,
 * not by each row's own ticks. The caller gets back the absolute file path together with that
 * summary.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class BuoyancyTelemetryReport {
    /**
     * Millisecond precision keeps two reports for one dimension within the same second from
     * sharing a file name.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");
    private BuoyancyTelemetryReport() {}

    public static Result write(
        Path gameDirectory,
        ResourceKey<Level> dimension,
        BuoyancyTelemetrySnapshot snapshot
    ) throws IOException {
        Path directory = gameDirectory
            .resolve("debug")
            .resolve("taov_core");
        // Creates any missing parent folders and does nothing if the folder already exists, so a
        // first run needs no setup.
        Files.createDirectories(directory);
        // Makes the dimension id usable in a file name, for example "minecraft:the_nether" becomes
        // "minecraft-the_nether"; without the '/' replacement a nested path would point into a
        // subfolder that was never created.
        String dimensionName = dimension.location()
            .toString()
            .replace(':', '-')
            .replace('/', '-');
        Path file = directory.resolve(
            "buoyancy-telemetry-" + dimensionName + "-"
                + FILE_TIME.format(LocalDateTime.now()) + ".csv"
        );
        Summary summary = summarize(snapshot);

        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // The 21 header columns must stay in the same order as the fields that `toCsv`
            // concatenates, or values land under the wrong headings.
            writer.write("workload,target_body,runtime_body,ticks,dry_ticks,pairs,volume_samples,drag_samples,"
                + "total_ns,reset_ns,search_ns,volume_ns,buoyancy_ns,drag_ns,"
                + "avg_total_us,avg_search_us,avg_volume_us,avg_buoyancy_us,avg_drag_us,"
                + "raw_volume,weighted_volume");
            writer.newLine();
            for (BuoyancyTelemetryRow row : snapshot.rows()) {
                writer.write(toCsv(snapshot.status(), row));
                writer.newLine();
            }
        }
        // Normalizing removes "." and ".." segments so the reported path is the canonical absolute
        // location.
        return new Result(file.toAbsolutePath().normalize(), summary);
    }

    /**
     * Adds each timing column across all rows and spreads it over the run's step count, so bodies
     * that were absent for part of the run still count against the full run. With an empty row
     * list every sum is 0, the most expensive id is -1 and its average is 0.0.
     */
    private static Summary summarize(BuoyancyTelemetrySnapshot snapshot) {
        long steps = snapshot.status().currentStep();
        long totalNanos = snapshot.rows().stream().mapToLong(BuoyancyTelemetryRow::totalNanos).sum();
        long searchNanos = snapshot.rows().stream().mapToLong(BuoyancyTelemetryRow::searchNanos).sum();
        long volumeNanos = snapshot.rows().stream().mapToLong(BuoyancyTelemetryRow::volumeNanos).sum();
        long buoyancyNanos = snapshot.rows().stream().mapToLong(BuoyancyTelemetryRow::buoyancyNanos).sum();
        long dragNanos = snapshot.rows().stream().mapToLong(BuoyancyTelemetryRow::dragNanos).sum();
        long pairs = snapshot.rows().stream().mapToLong(BuoyancyTelemetryRow::pairCount).sum();
        // Ranks bodies by their own per-tick average rather than by raw total, so a body seen for
        // few ticks can still rank highest.
        BuoyancyTelemetryRow mostExpensive = snapshot.rows().stream()
            .max(Comparator.comparingDouble(BuoyancyTelemetryRow::averageTotalMicros))
            .orElse(null);
        return new Summary(
            snapshot.rows().size(),
            steps,
            nanosPerTickMillis(totalNanos, steps),
            nanosPerTickMillis(searchNanos, steps),
            nanosPerTickMillis(volumeNanos, steps),
            nanosPerTickMillis(buoyancyNanos, steps),
            nanosPerTickMillis(dragNanos, steps),
            pairs,
            mostExpensive == null ? -1 : mostExpensive.bodyRuntimeId(),
            mostExpensive == null ? 0.0 : mostExpensive.averageTotalMicros()
        );
    }

    /**
     * Workload and target id come from the snapshot status and repeat on every line. Doubles use
     * Java's default text form, and nothing is quoted because no field can contain a comma.
     */
    private static String toCsv(BuoyancyTelemetryStatus status, BuoyancyTelemetryRow row) {
        return status.workload() + ","
            + status.targetBodyRuntimeId() + ','
            + row.bodyRuntimeId() + ','
            + row.ticks() + ','
            + row.dryTicks() + ','
            + row.pairCount() + ','
            + row.volumeSampleCount() + ','
            + row.dragSampleCount() + ','
            + row.totalNanos() + ','
            + row.resetNanos() + ','
            + row.searchNanos() + ','
            + row.volumeNanos() + ','
            + row.buoyancyNanos() + ','
            + row.dragNanos() + ','
            + row.averageTotalMicros() + ','
            + row.averageSearchMicros() + ','
            + row.averageVolumeMicros() + ','
            + row.averageBuoyancyMicros() + ','
            + row.averageDragMicros() + ','
            + row.rawVolume() + ','
            + row.weightedVolume();
    }

    /**
     * Converts total nanoseconds into milliseconds per tick, returning 0.0 when no steps ran
     * instead of dividing by zero; for example 50,000,000 ns over 1,000 ticks gives 0.05 ms.
     */
    private static double nanosPerTickMillis(long nanos, long ticks) {
        return ticks > 0L ? nanos / (ticks * 1_000_000.0) : 0.0;
    }

    public record Result(Path file, Summary summary) {}

    public record Summary(
        int bodies,
        long steps,
        double averageTotalMillisPerTick,
        double averageSearchMillisPerTick,
        double averageVolumeMillisPerTick,
        double averageBuoyancyMillisPerTick,
        double averageDragMillisPerTick,
        long pairs,
        int mostExpensiveBodyRuntimeId,
        double mostExpensiveBodyAverageMicros
    ) {}
}
