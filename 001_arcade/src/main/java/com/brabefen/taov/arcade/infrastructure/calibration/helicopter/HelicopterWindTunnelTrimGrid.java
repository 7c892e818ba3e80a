/*
 * Sweeps a helicopter trim solver across a grid of local inflow velocities (vx, vz) and collective
 * angles, then reports and archives the results. runDefault uses a fixed 3×4×3 grid of 36 points.
 * The runRange overloads turn min/max/step triples into value lists, reject empty or oversized
 * grids and build a label from the inputs and config. The shared run method calls solveTrim once
 * per point, writes every result to a CSV under the world folder, and returns a header, a summary
 * and the first rows. The run counts as successful only if every point and the CSV write succeed.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Batch trim-grid runner for sweeping inflow and collective parameters.
 */
public final class HelicopterWindTunnelTrimGrid {
    /**
     * Caps both the length of any single generated sequence and the product of the three axis
     * sizes.
     */
    private static final int MAX_GRID_POINTS = 1500;

    private HelicopterWindTunnelTrimGrid() {
    }

    public static WindTunnelSmokeResult runDefault(ServerLevel level, Vec3 center) {
        // 3 vx × 4 vz × 3 collective values gives 36 solves, labelled "default".
        List<Double> vxValues = List.of(-10.0D, 0.0D, 10.0D);
        List<Double> vzValues = List.of(0.0D, 10.0D, 20.0D, 30.0D);
        List<Double> collectiveValues = List.of(1.5D, 3.0D, 4.5D);
        return run(level, center, vxValues, vzValues, collectiveValues, "default", HelicopterWindTunnelTrimSample.TrimConfig.DEFAULT);
    }

    public static WindTunnelSmokeResult runRange(
        ServerLevel level,
        Vec3 center,
        double vxMin,
        double vxMax,
        double vxStep,
        double vzMin,
        double vzMax,
        double vzStep,
        double collectiveMin,
        double collectiveMax,
        double collectiveStep
    ) {
        return runRange(level, center, vxMin, vxMax, vxStep, vzMin, vzMax, vzStep, collectiveMin, collectiveMax, collectiveStep, HelicopterWindTunnelTrimSample.TrimConfig.DEFAULT);
    }

    public static WindTunnelSmokeResult runRange(
        ServerLevel level,
        Vec3 center,
        double vxMin,
        double vxMax,
        double vxStep,
        double vzMin,
        double vzMax,
        double vzStep,
        double collectiveMin,
        double collectiveMax,
        double collectiveStep,
        double motorOmegaP,
        double lift,
        double drag,
        boolean legacyAerodynamics
    ) {
        // Packs the four loose tuning values into a TrimConfig and delegates; the overload it
        // lands in sanitizes that config.
        return runRange(level, center, vxMin, vxMax, vxStep, vzMin, vzMax, vzStep, collectiveMin, collectiveMax, collectiveStep, new HelicopterWindTunnelTrimSample.TrimConfig(
            motorOmegaP, lift, drag, legacyAerodynamics
        ));
    }

    public static WindTunnelSmokeResult runRange(
        ServerLevel level,
        Vec3 center,
        double vxMin,
        double vxMax,
        double vxStep,
        double vzMin,
        double vzMax,
        double vzStep,
        double collectiveMin,
        double collectiveMax,
        double collectiveStep,
        HelicopterWindTunnelTrimSample.TrimConfig config
    ) {
        HelicopterWindTunnelTrimSample.TrimConfig cfg = HelicopterWindTunnelTrimSample.TrimConfig.sanitize(config);
        List<Double> vxValues = sequence(vxMin, vxMax, vxStep);
        List<Double> vzValues = sequence(vzMin, vzMax, vzStep);
        List<Double> collectiveValues = sequence(collectiveMin, collectiveMax, collectiveStep);
        // An axis that is invalid, or that would exceed MAX_GRID_POINTS on its own, comes back
        // empty and is reported here rather than as too large.
        if (vxValues.isEmpty() || vzValues.isEmpty() || collectiveValues.isEmpty()) {
            return new WindTunnelSmokeResult(false, "empty trim grid range", List.of());
        }
        // Computed as a long because each axis can hold up to 1500 values, so the product could
        // reach 3.375e9, beyond int range. For example, 31 × 31 × 2 = 1922 is rejected.
        long points = (long) vxValues.size() * vzValues.size() * collectiveValues.size();
        if (points > MAX_GRID_POINTS) {
            return new WindTunnelSmokeResult(
                false,
                "trim grid too large: " + points + " > " + MAX_GRID_POINTS,
                List.of("reduce range or increase step")
            );
        }
        // Built from the requested arguments rather than the generated values, with fmt writing
        // dots as 'p', so vxMin -10 becomes "-10p000".
        String label = "range_vx%s_%s_%s_vz%s_%s_%s_clc%s_%s_%s".formatted(
            fmt(vxMin),
            fmt(vxMax),
            fmt(vxStep),
            fmt(vzMin),
            fmt(vzMax),
            fmt(vzStep),
            fmt(collectiveMin),
            fmt(collectiveMax),
            fmt(collectiveStep)
        );
        String configLabel = "p%s_lift%s_drag%s_legacy%s".formatted(
            fmt(cfg.motorOmegaP()),
            fmt(cfg.lift()),
            fmt(cfg.drag()),
            cfg.legacyAerodynamics()
        );
        return run(level, center, vxValues, vzValues, collectiveValues, label + "_" + configLabel, cfg);
    }

    private static WindTunnelSmokeResult run(
        ServerLevel level,
        Vec3 center,
        List<Double> vxValues,
        List<Double> vzValues,
        List<Double> collectiveValues,
        String label,
        HelicopterWindTunnelTrimSample.TrimConfig config
    ) {
        // runDefault passes its config in unsanitized, so on that path this call is what cleans
        // it.
        HelicopterWindTunnelTrimSample.TrimConfig cfg = HelicopterWindTunnelTrimSample.TrimConfig.sanitize(config);
        List<String> samples = new ArrayList<>();
        // An int is enough here: runRange has already capped the product at 1500, and the default
        // grid has 36 points.
        int total = vxValues.size() * vzValues.size() * collectiveValues.size();
        samples.add("trim grid label=%s points=%d vx=%s vz=%s collective=%s".formatted(
            label,
            total,
            vxValues,
            vzValues,
            collectiveValues
        ));
        samples.add("trim grid config motorP=%.3f lift=%.3f drag=%.3f legacy=%s".formatted(
            cfg.motorOmegaP(),
            cfg.lift(),
            cfg.drag(),
            cfg.legacyAerodynamics()
        ));

        List<HelicopterWindTunnelTrimSample.TrimResult> results = new ArrayList<>();
        boolean successful = true;
        // Collective is the outer loop and vx the inner one, so results and CSV rows vary vx
        // fastest. For the default grid the first rows are vx -10, 0 and 10 at vz 0 and collective
        // 1.5.
        for (double collective : collectiveValues) {
            for (double vz : vzValues) {
                for (double vx : vxValues) {
                    HelicopterWindTunnelTrimSample.TrimResult result = HelicopterWindTunnelTrimSample.solveTrim(level, center, vx, vz, collective, cfg);
                    results.add(result);
                    // Using &= keeps the sweep going after a failed point, so every point is still
                    // solved and written.
                    successful &= result.successful();
                }
            }
        }

        // The CSV holds every row, while the returned samples carry only the summary and the first
        // six rows.
        Artifact artifact = writeArtifact(level, results, label, cfg);
        successful &= artifact.successful();
        samples.add(artifact.successful() ? "trim grid csv=" + artifact.csvPath() : "trim grid artifact failed=" + artifact.message());
        samples.add(summary(results));
        samples.addAll(sampleRows(results, 6));
        return new WindTunnelSmokeResult(successful, successful ? "trim grid completed" : "trim grid completed with failures", List.copyOf(samples));
    }

    private static Artifact writeArtifact(
        ServerLevel level,
        List<HelicopterWindTunnelTrimSample.TrimResult> results,
        String label,
        HelicopterWindTunnelTrimSample.TrimConfig config
    ) {
        try {
            // Writes to
            // <world>/taov_wind_tunnel/helicopter_trim_grid_<label>_<timestamp>/trim_grid.csv. The
            // timestamp has one-second resolution, so two runs with the same label in the same
            // second share a directory, and the second write replaces the file because
            // Files.writeString truncates by default.
            Path root = level.getServer().getWorldPath(LevelResource.ROOT).resolve("taov_wind_tunnel");
            String name = "helicopter_trim_grid_%s_%s".formatted(sanitize(label), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")));
            Path directory = root.resolve(name);
            Files.createDirectories(directory);
            Path csv = directory.resolve("trim_grid.csv").toAbsolutePath();
            Files.writeString(csv, buildCsv(results, config), StandardCharsets.UTF_8);
            return new Artifact(true, csv.toString(), "");
        } catch (IOException | RuntimeException exception) {
            return new Artifact(false, "", exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Emits a 29-column header and one row per result in solve order. The config values are
     * repeated on every row, numbers go through formatCsv, and only the message column is quoted.
     */
    private static String buildCsv(List<HelicopterWindTunnelTrimSample.TrimResult> results, HelicopterWindTunnelTrimSample.TrimConfig config) {
        HelicopterWindTunnelTrimSample.TrimConfig cfg = HelicopterWindTunnelTrimSample.TrimConfig.sanitize(config);
        StringBuilder csv = new StringBuilder();
        csv.append("vx_local,vy_local,vz_local,collective_deg,motor_p,lift,drag,legacy,pitch_trim_deg,roll_trim_deg,pitch_stick,roll_stick,")
            .append("initial_slope_x,initial_slope_z,initial_norm,residual_slope_x,residual_slope_z,residual_norm,")
            .append("rotor_speed,samples,iterations,j_x_pitch,j_x_roll,j_z_pitch,j_z_roll,j_det,j_condition,successful,message\n");
        for (HelicopterWindTunnelTrimSample.TrimResult result : results) {
            csv.append(formatCsv(result.vxLocal())).append(',')
                .append(formatCsv(result.vyLocal())).append(',')
                .append(formatCsv(result.vzLocal())).append(',')
                .append(formatCsv(result.collectiveDegrees())).append(',')
                .append(formatCsv(cfg.motorOmegaP())).append(',')
                .append(formatCsv(cfg.lift())).append(',')
                .append(formatCsv(cfg.drag())).append(',')
                .append(cfg.legacyAerodynamics()).append(',')
                .append(formatCsv(result.pitchTrimDegrees())).append(',')
                .append(formatCsv(result.rollTrimDegrees())).append(',')
                .append(formatCsv(result.pitchStick())).append(',')
                .append(formatCsv(result.rollStick())).append(',')
                .append(formatCsv(result.initialSlopeX())).append(',')
                .append(formatCsv(result.initialSlopeZ())).append(',')
                .append(formatCsv(result.initialNorm())).append(',')
                .append(formatCsv(result.residualSlopeX())).append(',')
                .append(formatCsv(result.residualSlopeZ())).append(',')
                .append(formatCsv(result.residualNorm())).append(',')
                .append(formatCsv(result.rotorSpeed())).append(',')
                .append(result.samples()).append(',')
                .append(result.iterations()).append(',')
                .append(formatCsv(result.jacobianXX())).append(',')
                .append(formatCsv(result.jacobianXR())).append(',')
                .append(formatCsv(result.jacobianZX())).append(',')
                .append(formatCsv(result.jacobianZR())).append(',')
                .append(formatCsv(result.jacobianDet())).append(',')
                .append(formatCsv(result.conditionNumber())).append(',')
                .append(result.successful()).append(',')
                .append(escapeCsv(result.message())).append('\n');
        }
        return csv.toString();
    }

    /**
     * Counts successes and tracks the largest absolute residual, pitch, roll and condition number.
     * finiteAbs maps NaN and infinities to 0, because otherwise Math.max would let a single NaN
     * turn the maximum into NaN. An empty list reports ok=0/0 with every maximum at 0.
     */
    private static String summary(List<HelicopterWindTunnelTrimSample.TrimResult> results) {
        int ok = 0;
        double maxResidual = 0.0D;
        double maxAbsPitch = 0.0D;
        double maxAbsRoll = 0.0D;
        double maxCondition = 0.0D;
        for (HelicopterWindTunnelTrimSample.TrimResult result : results) {
            if (result.successful()) {
                ok++;
            }
            maxResidual = Math.max(maxResidual, finiteAbs(result.residualNorm()));
            maxAbsPitch = Math.max(maxAbsPitch, finiteAbs(result.pitchTrimDegrees()));
            maxAbsRoll = Math.max(maxAbsRoll, finiteAbs(result.rollTrimDegrees()));
            maxCondition = Math.max(maxCondition, finiteAbs(result.conditionNumber()));
        }
        return "trim grid summary ok=%d/%d maxResidual=%.6f maxAbsPitchDeg=%.6f maxAbsRollDeg=%.6f maxCondition=%.3f".formatted(
            ok,
            results.size(),
            maxResidual,
            maxAbsPitch,
            maxAbsRoll,
            maxCondition
        );
    }

    /**
     * Formats the first count results in solve order, or fewer if the list is shorter.
     */
    private static List<String> sampleRows(List<HelicopterWindTunnelTrimSample.TrimResult> results, int count) {
        return results.stream()
            .limit(count)
            .map(result -> "trim grid row vx=%.3f vz=%.3f clc=%.3f pitch=%.6f roll=%.6f residual=%.6f ok=%s".formatted(
                result.vxLocal(),
                result.vzLocal(),
                result.collectiveDegrees(),
                result.pitchTrimDegrees(),
                result.rollTrimDegrees(),
                result.residualNorm(),
                result.successful()
            )).toList();
    }

    /**
     * Builds min, min+step, … up to and including max. Non-finite input or a zero step gives an
     * empty list, and min == max gives just [min]. A step pointing away from max is flipped: min
     * 10, max -10, step 10 becomes step -10 and yields [10, 0, -10].
     */
    private static List<Double> sequence(double min, double max, double step) {
        if (!Double.isFinite(min) || !Double.isFinite(max) || !Double.isFinite(step) || step == 0.0D) {
            return List.of();
        }
        double direction = Math.signum(max - min);
        if (direction == 0.0D) {
            return List.of(min);
        }
        if (Math.signum(step) != direction) {
            step = Math.abs(step) * direction;
        }
        List<Double> values = new ArrayList<>();
        // A tolerance of one millionth of a step keeps max when floating-point drift overshoots
        // it. For example, 0 to 0.3 by 0.1 accumulates 0.30000000000000004, which still passes the
        // test and is snapped to 0.3.
        double epsilon = Math.abs(step) * 1.0E-6D;
        for (double value = min; direction > 0.0D ? value <= max + epsilon : value >= max - epsilon; value += step) {
            values.add(snap(value));
            // Exceeding the cap returns an empty list, which the caller reports as an empty range.
            if (values.size() > MAX_GRID_POINTS) {
                return List.of();
            }
        }
        return values;
    }

    /**
     * Rounds to the nearest 1e-9, with ties going to even via Math.rint, to strip accumulated
     * floating-point noise from grid values.
     */
    private static double snap(double value) {
        return Math.rint(value * 1.0E9D) / 1.0E9D;
    }

    private static String formatCsv(double value) {
        // Locale.ROOT forces '.' as the decimal separator, so locales that use a comma cannot
        // break the columns. Double.toString writes NaN and infinities as NaN, Infinity or
        // -Infinity.
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.9f", value) : Double.toString(value);
    }

    /**
     * Standard CSV quoting: inner quotes are doubled and the whole value is wrapped in quotes, so
     * commas and newlines stay inside the field. Null becomes an empty, unquoted field.
     */
    private static String escapeCsv(String value) {
        if (value == null) {
            return "";
        }
        String escaped = value.replace("\"", "\"\"");
        return "\"" + escaped + "\"";
    }

    private static double finiteAbs(double value) {
        return Double.isFinite(value) ? Math.abs(value) : 0.0D;
    }

    /**
     * Replaces every character other than letters, digits, '_', '.' and '-' with '_' for use in a
     * directory name; null falls back to "grid".
     */
    private static String sanitize(String value) {
        return value == null ? "grid" : value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Gives three-decimal text with '.' replaced by 'p', so 1.5 becomes "1p500"; NaN and both
     * infinities all become "nan".
     */
    private static String fmt(double value) {
        return Double.isFinite(value) ? String.format(Locale.ROOT, "%.3f", value).replace('.', 'p') : "nan";
    }

    /**
     * csvPath is empty on failure, and message is empty on success.
     */
    private record Artifact(boolean successful, String csvPath, String message) {
    }
}
