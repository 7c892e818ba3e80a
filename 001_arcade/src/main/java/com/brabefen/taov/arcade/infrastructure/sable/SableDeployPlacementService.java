/*
 * Finds a free spot for a blueprint inside a box-shaped deploy area. `resolve` looks up the level
 * and the cached blueprint, and returns a failed result when a lookup or parse fails or the
 * blueprint has error diagnostics. It then places the blueprint at the preferred pose and
 * orientation to get its world bounds, and collects inflated bounds of nearby physics bodies once.
 * Candidate offsets are scanned per axis in order of closeness to zero, with Y outermost. The
 * first shifted position that fits the area and whose horizontal footprint misses every body is
 * returned; if none fits, the result is rejected.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementRequest;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementResult;
import com.brabefen.taov.arcade.runtime.arcade.DeployPlacementService;
import com.brabefen.taov.arcade.runtime.config.AreaGeometry;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticReport;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticSeverity;
import dev.rew1nd.sableschematicapi.survival.BlueprintPlacementPlan;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBdc;

public final class SableDeployPlacementService implements DeployPlacementService {
    /**
     * The search step on each axis is a quarter of the blueprint's size on that axis, but never
     * below MIN_STEP.
     */
    private static final int STEP_DIVISIONS = 4;
    /**
     * Caps the stepped values per axis; `addIfAbsent` may still append zero past this cap, so a
     * list can hold 65 entries.
     */
    private static final int MAX_OFFSETS_PER_AXIS = 64;
    private static final double MIN_STEP = 1.0D;
    /**
     * Applied to both the body bounds and the candidate, so the effective gap between them is 0.5.
     */
    private static final double CLEARANCE = 0.25D;

    private final MinecraftServer server;
    private final ArcadeBlueprintSource blueprints;

    public SableDeployPlacementService(MinecraftServer server, ArcadeBlueprintSource blueprints) {
        this.server = Objects.requireNonNull(server, "server");
        this.blueprints = Objects.requireNonNull(blueprints, "blueprints");
    }

    @Override
    public DeployPlacementResult resolve(DeployPlacementRequest request) {
        Objects.requireNonNull(request, "request");
        // A level id that does not parse or names no loaded dimension yields a failed result.
        ServerLevel level = level(request.preferredPose().levelId());
        if (level == null) {
            return DeployPlacementResult.failed("unknown level " + request.preferredPose().levelId());
        }
        ResourceLocation blueprintKey = ResourceLocation.tryParse(request.blueprintId().value());
        if (blueprintKey == null) {
            return DeployPlacementResult.failed("invalid blueprint id " + request.blueprintId().value());
        }
        CachedArcadeBlueprint cached = blueprints.blueprint(blueprintKey).orElse(null);
        if (cached == null) {
            return DeployPlacementResult.failed("unknown arcade blueprint " + blueprintKey);
        }
        // Any diagnostic of ERROR severity blocks placement, and the report's summary becomes the
        // failure message.
        if (hasErrors(cached.diagnostics())) {
            return DeployPlacementResult.failed(cached.diagnostics().summaryText());
        }
        AreaGeometry geometry = request.deployArea().area().orElse(null);
        // Only BoxAreaGeometry is handled; an empty area or any other shape fails.
        if (!(geometry instanceof BoxAreaGeometry box)) {
            return DeployPlacementResult.failed("deploy area has no box geometry");
        }

        Bounds areaBounds = Bounds.of(box);
        // The plan is built at the preferred pose, so its bounds are in world coordinates, and
        // each offset found below is added directly to the preferred x, y and z.
        BlueprintPlacementPlan rootPlan = BlueprintPlacementPlan.forPose(
                cached.blueprint(),
                toSablePose(request.preferredPose(), request.orientation())
        );
        Bounds blueprintBounds = Bounds.of(rootPlan.bounds());
        if (blueprintBounds.isEmpty()) {
            return DeployPlacementResult.failed("blueprint has empty bounds");
        }
        // The query box is the area grown by the blueprint's largest side plus clearance, wide
        // enough to catch bodies that reach into the area.
        List<Bounds> occupied = occupiedBounds(
                level,
                areaBounds.inflate(queryInflate(blueprintBounds)),
                request.ignoredBodyIds()
        );

        // The lowest offset aligns the blueprint's min with the area's min, and the highest aligns
        // max with max. Example: area x 0..20 and blueprint x 5..9 give -5..11 with step 1. A
        // blueprint wider than the area gives an empty list, so the loops do nothing and the
        // result is rejected.
        List<Double> xOffsets = offsets(areaBounds.minX - blueprintBounds.minX, areaBounds.maxX - blueprintBounds.maxX, step(blueprintBounds.sizeX()));
        List<Double> yOffsets = offsets(areaBounds.minY - blueprintBounds.minY, areaBounds.maxY - blueprintBounds.maxY, step(blueprintBounds.sizeY()));
        List<Double> zOffsets = offsets(areaBounds.minZ - blueprintBounds.minZ, areaBounds.maxZ - blueprintBounds.maxZ, step(blueprintBounds.sizeZ()));

        // Y is the outer loop, so every X/Z combination at the smallest vertical shift is tried
        // before any larger vertical shift.
        for (double yOffset : yOffsets) {
            for (double xOffset : xOffsets) {
                for (double zOffset : zOffsets) {
                    Bounds candidate = blueprintBounds.move(xOffset, yOffset, zOffset);
                    // Only the X/Z footprint is tested against bodies, so a body above or below
                    // the candidate still blocks that column.
                    if (areaBounds.contains(candidate) && !intersectsAnyFootprint(candidate.inflate(CLEARANCE), occupied)) {
                        WorldPose preferred = request.preferredPose();
                        return DeployPlacementResult.applied(new WorldPose(
                                preferred.levelId(),
                                preferred.x() + xOffset,
                                preferred.y() + yOffset,
                                preferred.z() + zOffset
                        ));
                    }
                }
            }
        }
        // Rejected rather than failed: the inputs were valid, but no position had room.
        return DeployPlacementResult.rejected("deploy area is full");
    }

    /**
     * Ignored ids, bodies that no longer resolve or are empty, and bodies without a world AABB are
     * all skipped; the rest are inflated by CLEARANCE.
     */
    private List<Bounds> occupiedBounds(ServerLevel level, Bounds queryBounds, Set<UUID> ignoredBodyIds) {
        Set<BodyId> bodyIds = SynaxisPhysics.spatialQueries().bodiesIntersecting(level, queryBounds.toMinecraftAabb());
        ArrayList<Bounds> occupied = new ArrayList<>();
        for (BodyId bodyId : bodyIds) {
            if (ignoredBodyIds.contains(bodyId.id())) {
                continue;
            }
            PhysicsBodyView body = SynaxisPhysics.body(bodyId).orElse(null);
            if (body == null || body.isEmpty()) {
                continue;
            }
            AABBdc worldAabb = body.worldAABBdc();
            if (worldAabb != null) {
                occupied.add(Bounds.of(worldAabb).inflate(CLEARANCE));
            }
        }
        return List.copyOf(occupied);
    }

    private ServerLevel level(String levelId) {
        ResourceLocation id = ResourceLocation.tryParse(levelId);
        if (id == null) {
            return null;
        }
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    /**
     * Builds the pose from the world position, a copy of the orientation, a zero vector and unit
     * scale.
     */
    private static Pose3d toSablePose(WorldPose pose, Quaterniond orientation) {
        return new Pose3d(
                new Vector3d(pose.x(), pose.y(), pose.z()),
                new Quaterniond(orientation),
                new Vector3d(),
                new Vector3d(1.0D, 1.0D, 1.0D)
        );
    }

    private static boolean hasErrors(BlueprintDiagnosticReport diagnostics) {
        return diagnostics.diagnostics().stream().anyMatch(diagnostic -> diagnostic.severity() == BlueprintDiagnosticSeverity.ERROR);
    }

    /**
     * Inflates by the largest side so the query covers every body the blueprint could overlap at
     * any allowed offset.
     */
    private static double queryInflate(Bounds bounds) {
        return Math.max(bounds.sizeX(), Math.max(bounds.sizeY(), bounds.sizeZ())) + CLEARANCE;
    }

    /**
     * Example: size 2 gives max(1, 0.5) = 1; size 10 gives 2.5.
     */
    private static double step(double size) {
        return Math.max(MIN_STEP, Math.max(size, MIN_STEP) / STEP_DIVISIONS);
    }

    /**
     * Returns an empty list when the blueprint cannot fit on this axis. Otherwise it steps from
     * min toward max, then appends max and, when the range spans it, zero.
     */
    private static List<Double> offsets(double min, double max, double step) {
        if (min > max) {
            return List.of();
        }
        ArrayList<Double> values = new ArrayList<>();
        for (double cursor = min; cursor <= max && values.size() < MAX_OFFSETS_PER_AXIS; cursor += step) {
            values.add(cursor);
        }
        // Ensures the far edge is tried even when the step overshoots it: for -5..6 with step 2.5
        // the stepped values are -5, -2.5, 0, 2.5, 5, and then 6 is added.
        addIfAbsent(values, max);
        // Adds zero when it is in range, so the unshifted preferred pose is tried first after
        // sorting.
        if (min <= 0.0D && max >= 0.0D) {
            addIfAbsent(values, 0.0D);
        }
        // The sort is stable, so when magnitudes tie the negative offset, which was inserted
        // first, comes before the positive one.
        values.sort(Comparator.comparingDouble(Math::abs));
        return List.copyOf(values);
    }

    /**
     * Values within 1e-6 count as duplicates. Zero bypasses the size cap so the preferred pose is
     * never dropped.
     */
    private static void addIfAbsent(List<Double> values, double value) {
        for (double existing : values) {
            if (Math.abs(existing - value) < 1.0E-6D) {
                return;
            }
        }
        if (values.size() < MAX_OFFSETS_PER_AXIS || value == 0.0D) {
            values.add(value);
        }
    }

    private static boolean intersectsAnyFootprint(Bounds candidate, List<Bounds> occupied) {
        for (Bounds bounds : occupied) {
            if (candidate.intersectsFootprint(bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each factory orders min and max per axis, so later size and overlap checks can assume min is
     * not greater than max.
     */
    private record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        static Bounds of(BoxAreaGeometry box) {
            return new Bounds(
                    Math.min(box.minX(), box.maxX()),
                    Math.min(box.minY(), box.maxY()),
                    Math.min(box.minZ(), box.maxZ()),
                    Math.max(box.minX(), box.maxX()),
                    Math.max(box.minY(), box.maxY()),
                    Math.max(box.minZ(), box.maxZ())
            );
        }

        static Bounds of(BoundingBox3d bounds) {
            return new Bounds(
                    Math.min(bounds.minX(), bounds.maxX()),
                    Math.min(bounds.minY(), bounds.maxY()),
                    Math.min(bounds.minZ(), bounds.maxZ()),
                    Math.max(bounds.minX(), bounds.maxX()),
                    Math.max(bounds.minY(), bounds.maxY()),
                    Math.max(bounds.minZ(), bounds.maxZ())
            );
        }

        static Bounds of(AABBdc bounds) {
            return new Bounds(
                    Math.min(bounds.minX(), bounds.maxX()),
                    Math.min(bounds.minY(), bounds.maxY()),
                    Math.min(bounds.minZ(), bounds.maxZ()),
                    Math.max(bounds.minX(), bounds.maxX()),
                    Math.max(bounds.minY(), bounds.maxY()),
                    Math.max(bounds.minZ(), bounds.maxZ())
            );
        }

        Bounds inflate(double amount) {
            return new Bounds(minX - amount, minY - amount, minZ - amount, maxX + amount, maxY + amount, maxZ + amount);
        }

        Bounds move(double x, double y, double z) {
            return new Bounds(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
        }

        boolean contains(Bounds other) {
            return other.minX >= minX && other.maxX <= maxX
                    && other.minY >= minY && other.maxY <= maxY
                    && other.minZ >= minZ && other.maxZ <= maxZ;
        }

        /**
         * Strict comparisons mean bounds that only touch edges do not intersect. Y is ignored on
         * purpose, so this is a column test.
         */
        boolean intersectsFootprint(Bounds other) {
            return maxX > other.minX
                    && minX < other.maxX
                    && maxZ > other.minZ
                    && minZ < other.maxZ;
        }

        /**
         * A zero or negative size on any axis counts as empty.
         */
        boolean isEmpty() {
            return sizeX() <= 0.0D || sizeY() <= 0.0D || sizeZ() <= 0.0D;
        }

        double sizeX() {
            return maxX - minX;
        }

        double sizeY() {
            return maxY - minY;
        }

        double sizeZ() {
            return maxZ - minZ;
        }

        AABB toMinecraftAabb() {
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
}
