/*
 * Writes a drained contact telemetry snapshot to a timestamped CSV file under the game directory
 * and summarizes it. write builds the output path, computes the Summary, then streams a header row
 * and one row per sample produced by toCsv. summarize makes one pass over the samples, collecting
 * distinct steps, manifolds and world blocks along with peak forces. The returned Result pairs the
 * absolute, normalized file path with that Summary.
 */
package com.brabefen.taov.core.foundation.runtime.collision.telemetry;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3dc;

public final class ContactTelemetryReport {
    /**
     * Millisecond resolution gives two reports for the same dimension written within one second
     * different names, unless they fall in the same millisecond.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

    private ContactTelemetryReport() { }

    /**
     * Creates debug/taov_core under the game directory when it is missing. An IOException from
     * creating the directory, opening the file or writing rows reaches the caller, and the summary
     * is computed before any file is opened.
     */
    public static Result write(Path gameDirectory, ResourceKey<Level> dimension, ContactTelemetrySnapshot snapshot) throws IOException {
        Path directory = gameDirectory.resolve("debug").resolve("taov_core");
        Files.createDirectories(directory);
        // Colons and slashes in the dimension id become dashes so that the id fits in one file
        // name segment, e.g. "minecraft:overworld" becomes "minecraft-overworld".
        String dimensionName = dimension.location().toString().replace(':', '-').replace('/', '-');
        Path file = directory.resolve("contact-telemetry-" + dimensionName + "-" + FILE_TIME.format(LocalDateTime.now()) + ".csv");
        Summary summary = summarize(snapshot);
        try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            // Column order here must match the concatenation order in toCsv; changing one without
            // the other misaligns every row.
            writer.write("step,target_body,other_body,target_block_x,target_block_y,target_block_z,other_block_x,other_block_y,other_block_z,contacts_world,manifold_index,contact_index,point_x,point_y,point_z,normal_x,normal_y,normal_z,distance,normal_impulse,normal_force,tangent_impulse,is_new,manifold_contact_count,pair_total_force,warmstart_impulse,friction,restitution");
            writer.newLine();
            for (ContactTelemetrySample sample : snapshot.samples()) {
                writer.write(toCsv(sample));
                writer.newLine();
            }
        }
        return new Result(file.toAbsolutePath().normalize(), summary);
    }

    /**
     * records counts every sample, steps counts distinct step values, and manifolds counts
     * distinct (step, manifoldIndex) pairs. Both force maxima start at 0, so an empty snapshot or
     * all-negative forces report 0.
     */
    private static Summary summarize(ContactTelemetrySnapshot snapshot) {
        Set<Long> steps = new HashSet<>();
        Set<ManifoldKey> manifolds = new HashSet<>();
        Set<BlockPos> worldBlocks = new HashSet<>();
        Map<BlockStepKey, Double> worldBlockForces = new HashMap<>();
        double maxPointForce = 0.0D;
        double maxPairForce = 0.0D;
        for (ContactTelemetrySample sample : snapshot.samples()) {
            steps.add(sample.step());
            manifolds.add(new ManifoldKey(sample.step(), sample.manifoldIndex()));
            maxPointForce = Math.max(maxPointForce, sample.normalForce());
            maxPairForce = Math.max(maxPairForce, sample.pairTotalForce());
            if (sample.contactsWorld()) {
                worldBlocks.add(sample.otherBlock());
                // Normal forces are summed per block per step across all points touching that
                // block, e.g. two points on one block in step 5 with forces 4.0 and 6.0 give 10.0
                // for that key; the summary keeps the largest such sum.
                worldBlockForces.merge(new BlockStepKey(sample.step(), sample.otherBlock()), sample.normalForce(), Double::sum);
            }
        }
        double maxWorldBlockForce = worldBlockForces.values().stream().mapToDouble(Double::doubleValue).max().orElse(0.0D);
        // droppedRecords comes from the status read before draining, not from the samples
        // themselves.
        return new Summary(snapshot.samples().size(), steps.size(), manifolds.size(), worldBlocks.size(), maxPointForce, maxWorldBlockForce, maxPairForce, snapshot.status().droppedRecords());
    }

    /**
     * Values use Java's default string conversion, so doubles may appear in exponent form such as
     * 1.0E-4 and flags as true or false; no field is quoted because every field is numeric or
     * boolean.
     */
    private static String toCsv(ContactTelemetrySample sample) {
        BlockPos target = sample.targetBlock();
        BlockPos other = sample.otherBlock();
        Vector3dc point = sample.pointWorld();
        Vector3dc normal = sample.normalOnTargetWorld();
        return sample.step() + "," +
            sample.targetBodyRuntimeId() + "," +
            sample.otherBodyRuntimeId() + "," +
            target.getX() + "," + target.getY() + "," + target.getZ() + "," +
            other.getX() + "," + other.getY() + "," + other.getZ() + "," +
            sample.contactsWorld() + "," +
            sample.manifoldIndex() + "," +
            sample.contactIndex() + "," +
            point.x() + "," + point.y() + "," + point.z() + "," +
            normal.x() + "," + normal.y() + "," + normal.z() + "," +
            sample.distance() + "," +
            sample.normalImpulse() + "," +
            sample.normalForce() + "," +
            sample.tangentImpulse() + "," +
            sample.newContact() + "," +
            sample.manifoldContactCount() + "," +
            sample.pairTotalForce() + "," +
            sample.warmstartImpulse() + "," +
            sample.friction() + "," +
            sample.restitution();
    }

    public record Result(Path file, Summary summary) { }
    public record Summary(int records, int steps, int manifolds, int worldBlocks, double maxPointForce, double maxWorldBlockForce, double maxPairForce, long droppedRecords) { }
    /**
     * The step is part of the key, so the same manifold index seen in two steps counts as two
     * manifolds.
     */
    private record ManifoldKey(long step, long manifoldIndex) { }
    private record BlockStepKey(long step, BlockPos position) { }
}
