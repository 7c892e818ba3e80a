/*
 * Moves a player's whole cluster of physics bodies to a nearby spot whose blocks are all air,
 * searching a little each tick. start() resolves the anchor body, and prepare() records every
 * cluster body's position and rotation relative to the anchor, plus their combined bounds in the
 * anchor's frame. It then stores a SearchSession keyed by the player's UUID. Each tick() call
 * moves every session through a grid of candidate points around the player's starting position. A
 * session ends when a candidate's bounds are all air (and the bodies are teleported there), when
 * the player leaves or changes dimension, after 600 calls, or when the grid runs out.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyEdge;
import com.brabefen.synaxis.foundation.physics.constraint.topology.ConstraintTopologyView;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.mount.MountPointSampler;
import com.brabefen.taov.arcade.runtime.match.port.BodyConnectivityLookup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;
import org.joml.primitives.AABBic;

public final class BodyClusterRelocationService {
    /**
     * Block-state reads allowed per session on each tick() call; a candidate whose check is not
     * finished resumes on the next call.
     */
    private static final int BLOCK_CHECKS_PER_TICK = 2_000;
    /**
     * Counted in tick() calls, so one search makes at most 600 × 2,000 = 1,200,000 block reads.
     */
    private static final int MAX_SESSION_TICKS = 600;
    /**
     * Candidate offsets from the player's starting position reach up to ±128 blocks on X and Z and
     * ±64 on Y.
     */
    private static final int MAX_XZ_RANGE = 128;
    private static final int MAX_Y_RANGE = 64;
    private final MinecraftServer server;
    private final MountPointSampler mountPointSampler = new MountPointSampler();
    /**
     * One session per player; start() replaces any search the same player already has running.
     */
    private final Map<UUID, SearchSession> sessions = new HashMap<>();

    public BodyClusterRelocationService(MinecraftServer server) {
        this.server = server;
    }

    public void start(ServerPlayer player) {
        Optional<BodyId> anchor = BodyClusterTargetResolver.resolve(player, mountPointSampler);
        if (anchor.isEmpty()) {
            player.displayClientMessage(message("body_cluster_relocator.message.no_body").copy()
                            .withStyle(ChatFormatting.YELLOW),
                    true);
            return;
        }
        PreparationResult prepared = prepare(player.serverLevel(), player.position(), anchor.get());
        if (!prepared.success()) {
            player.displayClientMessage(message(prepared.messageKey()).copy().withStyle(ChatFormatting.RED), true);
            return;
        }
        // put() drops any earlier session for this player, so starting again restarts the search
        // from the current position.
        sessions.put(player.getUUID(), prepared.session());
        player.displayClientMessage(
                message("body_cluster_relocator.message.search_started", prepared.session().bodies()
                        .size()).copy()
                        .withStyle(ChatFormatting.GREEN),
                true);
    }

    /**
     * Does nothing until the caller drives it; each call ages every session by one tick and spends
     * that session's block budget.
     */
    public void tick() {
        if (sessions.isEmpty()) return;
        ArrayList<UUID> finished = new ArrayList<>();
        // Finished ids are collected and removed after the loop, because removing entries while
        // iterating entrySet would break the iteration; setValue is allowed during it.
        for (Map.Entry<UUID, SearchSession> entry : sessions.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // A player who is no longer in the player list ends the session without any message.
            if (player == null) {
                finished.add(entry.getKey());
                continue;
            }
            TickResult result = entry.getValue().tick(player);
            if (result.finished()) finished.add(entry.getKey());
            else entry.setValue(result.next());
        }
        finished.forEach(sessions::remove);
    }

    public void close(UUID playerId) {
        sessions.remove(playerId);
    }

    public boolean hasResolvableBody(ServerPlayer player) {
        return BodyClusterTargetResolver.resolve(player, mountPointSampler).isPresent();
    }

    /**
     * Builds everything in the anchor's frame. Because teleport later places the anchor at the
     * target with identity rotation, that frame becomes world-aligned, and localBounds plus a
     * target point give world bounds directly. Fails if the cluster is empty, if the anchor or any
     * member has no view, or if the bounds end up invalid.
     */
    private static PreparationResult prepare(ServerLevel level, Vec3 playerPosition, BodyId anchor) {
        Set<BodyId> component = BodyConnectivityLookup.connectedCluster(anchor, SynaxisPhysics.constraintTopology());
        if (component.isEmpty()) {
            return PreparationResult.failed("body_cluster_relocator.message.empty_cluster");
        }

        Optional<PhysicsBodyView> anchorView = SynaxisPhysics.bodyLookup().view(anchor);
        if (anchorView.isEmpty()) {
            return PreparationResult.failed("body_cluster_relocator.message.missing_view");
        }
        // Inverse of the anchor's translation and rotation, which maps world coordinates into the
        // anchor's local frame.
        Matrix4d anchorWorldToTargetLocal = new Matrix4d()
                .translation(anchorView.get().positionWorld())
                .rotate(anchorView.get().orientation())
                .invertAffine();
        Quaterniond inverseAnchorRotation = anchorView.get().orientation().invert(new Quaterniond());
        Vector3d anchorPosition = new Vector3d(anchorView.get().positionWorld());
        ArrayList<BodyPlacement> bodies = new ArrayList<>();
        AABBd localBounds = null;
        for (BodyId bodyId : component) {
            Optional<PhysicsBodyView> view = SynaxisPhysics.bodyLookup().view(bodyId);
            if (view.isEmpty()) return PreparationResult.failed("body_cluster_relocator.message.missing_view");
            PhysicsBodyView body = view.get();
            // Offset from the anchor, rotated into the anchor frame; adding it to the target point
            // later puts each body in the same place relative to the anchor.
            Vector3d relativePosition = new Vector3d(body.positionWorld()).sub(anchorPosition)
                    .rotate(inverseAnchorRotation);
            // For the anchor itself this gives the identity rotation, which is why the anchor
            // frame ends up aligned with the world.
            Quaterniond relativeRotation = inverseAnchorRotation.mul(body.orientation(), new Quaterniond())
                    .normalize();
            Matrix4d relativeModelToTargetLocal = anchorWorldToTargetLocal.mul(body.modelToWorld(), new Matrix4d());
            // The transformed box is the axis-aligned box around the rotated model box, so the
            // union may be larger than the cluster's exact shape.
            AABBd bodyBounds = modelBounds(body.modelAABBi())
                    .transform(relativeModelToTargetLocal, new AABBd());
            localBounds = localBounds == null ? bodyBounds : localBounds.union(bodyBounds, localBounds);
            bodies.add(new BodyPlacement(bodyId, relativePosition, relativeRotation));
        }
        if (localBounds == null || !localBounds.isValid()) {
            return PreparationResult.failed("body_cluster_relocator.message.empty_cluster");
        }
        // Candidate spacing on each axis is half the cluster's extent in that axis.
        int stepX = step(localBounds.lengthX());
        int stepY = step(localBounds.lengthY());
        int stepZ = step(localBounds.lengthZ());
        Vector3d origin = new Vector3d(playerPosition.x(), playerPosition.y(), playerPosition.z());
        SearchSession session = new SearchSession(
                level,
                bodies,
                localBounds,
                new CandidateCursor(origin, stepX, stepY, stepZ),
                0);
        return PreparationResult.success(session);
    }

    private static Set<BodyId> connectedCluster(BodyId root, ConstraintTopologyView topology) {
        if (root == null || root.isGround()) return Set.of();
        ConstraintTopologyView view = topology == null ? ConstraintTopologyView.EMPTY : topology;
        LinkedHashSet<BodyId> visited = new LinkedHashSet<>();
        ArrayDeque<BodyId> queue = new ArrayDeque<>();
        visited.add(root);
        queue.add(root);
        while (!queue.isEmpty()) {
            BodyId current = queue.removeFirst();
            for (ConstraintTopologyEdge edge : view.edgesOf(current)) {
                BodyId next = edge.other(current).orElse(null);
                if (next == null || next.isGround()) continue;
                if (!next.dimension().equals(root.dimension())) continue;
                if (visited.add(next)) queue.addLast(next);
            }
        }
        return Set.copyOf(visited);
    }

    private static AABBd modelBounds(AABBic bounds) {
        return new AABBd(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ());
    }

    /**
     * Half the length rounded up, with a floor of 1, for example 5.2 gives ceil(2.6) = 3 and 0.4
     * gives 1.
     */
    private static int step(double length) {
        return Math.max(1, (int) Math.ceil(Math.max(1.0D, length) / 2.0D));
    }

    private static Component message(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }

    private record BodyPlacement(BodyId bodyId, Vector3d relativePosition, Quaterniond relativeRotation) {}

    /**
     * The record fields do not change, but the CandidateCursor inside is mutable and shared by
     * each aged copy, so search progress carries over between calls.
     */
    private record SearchSession(
            ServerLevel level,
            List<BodyPlacement> bodies,
            AABBdc localBounds,
            CandidateCursor candidates,
            int ageTicks
    ) {
        TickResult tick(ServerPlayer player) {
            // Compared by identity against the level captured at start, so any change of dimension
            // ends the search.
            if (player.serverLevel() != level) {
                player.displayClientMessage(
                        message("body_cluster_relocator.message.dimension_changed").copy()
                                .withStyle(ChatFormatting.RED),
                        true);
                return TickResult.done();
            }
            // Checked before searching, so the search runs on calls with ages 0 through 599 and
            // the 600th call only reports not found.
            if (ageTicks >= MAX_SESSION_TICKS) {
                player.displayClientMessage(
                        message("body_cluster_relocator.message.not_found").copy()
                                .withStyle(ChatFormatting.YELLOW),
                        true);
                return TickResult.done();
            }
            int budget = BLOCK_CHECKS_PER_TICK;
            SearchSession updated = new SearchSession(level, bodies, localBounds, candidates, ageTicks + 1);
            // Several candidates can be tried in one call; the loop stops when the budget is spent
            // or a candidate is left part-way checked.
            while (budget > 0) {
                CandidateCursor.Step step = updated.candidates.step(updated.localBounds, level, budget);
                budget = step.remainingBudget();
                if (step.found().isPresent()) {
                    Vector3d target = step.found().get();
                    teleport(updated.level, updated.bodies, target);
                    player.displayClientMessage(
                            message(
                                    "body_cluster_relocator.message.relocated",
                                    updated.bodies.size(),
                                    format(target)).copy()
                                    .withStyle(ChatFormatting.GREEN),
                            true);
                    return TickResult.done();
                }
                if (step.exhausted()) {
                    player.displayClientMessage(
                            message("body_cluster_relocator.message.not_found").copy()
                                    .withStyle(ChatFormatting.YELLOW),
                            true);
                    return TickResult.done();
                }
                // An unfinished candidate means its air check ran out of budget, so the rest of
                // this call's work waits until the next call.
                if (!step.candidateCompleted()) break;
            }
            return TickResult.continueWith(updated);
        }

        /**
         * Puts each body at target plus its stored offset with its stored relative rotation, which
         * lands the anchor exactly on the target.
         */
        private static void teleport(
                ServerLevel level,
                List<BodyPlacement> bodies,
                Vector3d targetAnchorPosition
        ) {
            for (BodyPlacement body : bodies) {
                Vector3d targetPosition = targetAnchorPosition.add(body.relativePosition(), new Vector3d());
                SynaxisPhysics.editor()
                        .teleport(level, body.bodyId(), targetPosition, body.relativeRotation(), true);
            }
        }
    }

    /**
     * Walks the candidate grid like an odometer: Z changes fastest, then Y, then X, and each axis
     * goes out from 0 as 0, +s, -s, +2s, -2s and so on.
     */
    private static final class CandidateCursor {
        private final Vector3d origin;
        private final int[] xOffsets;
        private final int[] yOffsets;
        private final int[] zOffsets;
        private int xIndex;
        private int yIndex;
        private int zIndex;

        private CandidateCursor(Vector3d origin, int stepX, int stepY, int stepZ) {
            this.origin = origin;
            this.xOffsets = offsets(MAX_XZ_RANGE, stepX);
            this.yOffsets = offsets(MAX_Y_RANGE, stepY);
            this.zOffsets = offsets(MAX_XZ_RANGE, stepZ);
        }

        /**
         * Keeps the current candidate's air check between calls, so a box that needs more than one
         * budget picks up where it stopped.
         */
        Step step(AABBdc localBounds, ServerLevel level, int budget) {
            if (budget <= 0) return new Step(Optional.empty(), budget, false, false);
            if (airCheck == null) {
                Optional<Vector3d> candidate = nextCandidate();
                // No candidates left, so the search is exhausted.
                if (candidate.isEmpty()) return new Step(Optional.empty(), budget, true, true);
                airCheck = AirCheckCursor.create(localBounds, candidate.get());
            }
            AirCheckCursor.Result result = airCheck.check(level, budget);
            budget = result.remainingBudget();
            if (result.found()) {
                Vector3d target = airCheck.target();
                airCheck = null;
                return new Step(Optional.of(target), budget, false, true);
            }
            if (result.rejected()) {
                airCheck = null;
                return new Step(Optional.empty(), budget, false, true);
            }
            return new Step(Optional.empty(), budget, false, false);
        }

        private AirCheckCursor airCheck;

        private Optional<Vector3d> nextCandidate() {
            // Only xIndex can run past its array, because advance() resets Z and Y before moving X
            // on; checking it alone detects the end of the grid.
            if (xIndex >= xOffsets.length) return Optional.empty();
            Vector3d candidate = new Vector3d(
                    origin.x + xOffsets[xIndex],
                    origin.y + yOffsets[yIndex],
                    origin.z + zOffsets[zIndex]);
            advance();
            return Optional.of(candidate);
        }

        private void advance() {
            zIndex++;
            if (zIndex < zOffsets.length) return;
            zIndex = 0;
            yIndex++;
            if (yIndex < yOffsets.length) return;
            yIndex = 0;
            xIndex++;
        }

        /**
         * Example with range 64 and step 3: 0, 3, -3, up to 63, -63, which is 43 offsets.
         */
        private static int[] offsets(int range, int step) {
            ArrayList<Integer> values = new ArrayList<>();
            values.add(0);
            for (int offset = step; offset <= range; offset += step) {
                values.add(offset);
                values.add(-offset);
            }
            return values.stream().mapToInt(Integer::intValue).toArray();
        }

        private record Step(Optional<Vector3d> found, int remainingBudget, boolean exhausted, boolean candidateCompleted) {}
    }

    /**
     * Checks every block in the target's world-space bounds in order: X outer, Y middle, Z inner.
     * It stops at the first block that is not air.
     */
    private static final class AirCheckCursor {
        private final Vector3d target;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int maxX;
        private final int maxY;
        private final int maxZ;
        private int x;
        private int y;
        private int z;

        private AirCheckCursor(
                Vector3d target,
                int minX,
                int minY,
                int minZ,
                int maxX,
                int maxY,
                int maxZ
        ) {
            this.target = target;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
            this.x = minX;
            this.y = minY;
            this.z = minZ;
        }

        /**
         * Turns the double bounds into inclusive block indices: min is floored and max is ceil
         * minus 1. So a span from 3.2 to 5.0 covers blocks 3 and 4, and one from 3.2 to 5.3 covers
         * blocks 3 to 5.
         */
        static AirCheckCursor create(AABBdc localBounds, Vector3d target) {
            return new AirCheckCursor(
                    target,
                    (int) Math.floor(localBounds.minX() + target.x),
                    (int) Math.floor(localBounds.minY() + target.y),
                    (int) Math.floor(localBounds.minZ() + target.z),
                    (int) Math.ceil(localBounds.maxX() + target.x) - 1,
                    (int) Math.ceil(localBounds.maxY() + target.y) - 1,
                    (int) Math.ceil(localBounds.maxZ() + target.z) - 1);
        }

        Vector3d target() {
            return target;
        }

        /**
         * A row outside the build height or an unloaded position rejects the whole candidate
         * without using budget; only a block-state read uses one unit.
         */
        Result check(ServerLevel level, int budget) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (budget > 0) {
                if (y < level.getMinBuildHeight() || y >= level.getMaxBuildHeight()) {
                    return Result.rejected(budget);
                }
                pos.set(x, y, z);
                if (!level.isLoaded(pos)) return Result.rejected(budget);
                BlockState state = level.getBlockState(pos);
                budget--;
                if (!state.isAir()) return Result.rejected(budget);
                // advance() returning false means the last block in the box was air, so the whole
                // box is clear.
                if (!advance()) return Result.found(budget);
            }
            return Result.pending(budget);
        }

        private boolean advance() {
            z++;
            if (z <= maxZ) return true;
            z = minZ;
            y++;
            if (y <= maxY) return true;
            y = minY;
            x++;
            return x <= maxX;
        }

        private record Result(boolean found, boolean rejected, int remainingBudget) {
            static Result found(int remainingBudget) { return new Result(true, false, remainingBudget); }

            static Result rejected(int remainingBudget) { return new Result(false, true, remainingBudget); }

            static Result pending(int remainingBudget) { return new Result(false, false, remainingBudget); }
        }
    }

    private record PreparationResult(boolean success, SearchSession session, String messageKey) {
        static PreparationResult success(SearchSession session) { return new PreparationResult(true, session, ""); }

        static PreparationResult failed(String messageKey) { return new PreparationResult(false, null, messageKey); }
    }

    private record TickResult(boolean finished, SearchSession next) {
        static TickResult done() { return new TickResult(true, null); }

        static TickResult continueWith(SearchSession next) { return new TickResult(false, next); }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server's locale.
     */
    private static String format(Vector3d position) {
        return String.format(
                Locale.ROOT,
                "%.1f, %.1f, %.1f",
                position.x,
                position.y,
                position.z);
    }
}
