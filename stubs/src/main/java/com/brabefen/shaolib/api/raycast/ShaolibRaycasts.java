// Stand-in for Shaolib's ShaolibRaycasts: segment traces over the level's blocks and over each body's stored blocks.
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.block.BlockBodyResolver;
import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.cache.ShaolibCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;

/**
 * Exact voxel traversal (cell by cell), from the cell after the start's. The world pass skips
 * blocks that belong to a body; the body pass maps the segment into each body's block storage with
 * the inverse of its frame. The nearest hit wins. Sparse sampling only limits the traced length to
 * maxSteps x sparseStep.
 */
public final class ShaolibRaycasts {
    private ShaolibRaycasts() {
    }

    public static ShaolibBlockHitResult raycast(ServerLevel level, Vec3 start, Vec3 end, RaycastOptions options) {
        double length = start.distanceTo(end);
        double reach = options.samplingMethod() == RaycastSamplingMethod.SPARSE_STEP
                ? options.sparseStep() * Math.max(0, options.maxSteps())
                : options.maxSteps() == Integer.MAX_VALUE ? length : options.maxSteps();
        double limit = length <= 0.0D ? 0.0D : Math.min(1.0D, reach / length);
        BlockBodyResolver resolver = options.bodyResolver();
        Set<RaycastTraceChunk> missing = new LinkedHashSet<>();
        boolean[] uncertain = {false};
        boolean[] cached = {false};

        Cell best = null;
        Optional<UUID> bestBody = Optional.empty();
        Vec3 bestLocal = null;
        if (options.targetMode() != RaycastTargetMode.BODY_ONLY) {
            best = traverse(start, end, limit, pos -> {
                if (!readable(level, pos, options, missing, uncertain, cached)) {
                    return false;
                }
                return solid(level, pos, options) && (resolver == null || resolver.bodyId(level, pos).isEmpty());
            }).orElse(null);
            bestLocal = best == null ? null : best.location(start, end);
        }
        if (options.targetMode() != RaycastTargetMode.WORLD_ONLY && resolver != null) {
            for (Map.Entry<UUID, Matrix4dc> frame : resolver.bodyFrames(level).entrySet()) {
                UUID body = frame.getKey();
                if (options.ignoredBodies().contains(body)) {
                    continue;
                }
                Matrix4d toLocal = new Matrix4d(frame.getValue()).invert();
                Vec3 localStart = transform(toLocal, start);
                Vec3 localEnd = transform(toLocal, end);
                Optional<Cell> hit = traverse(localStart, localEnd, best == null ? limit : best.t(), pos ->
                        solid(level, pos, options) && resolver.bodyId(level, pos).filter(body::equals).isPresent());
                if (hit.isPresent() && (best == null || hit.get().t() < best.t())) {
                    best = hit.get();
                    bestBody = Optional.of(body);
                    bestLocal = best.location(localStart, localEnd);
                }
            }
        }

        List<RaycastTraceChunk> missingChunks = new ArrayList<>(missing);
        CacheQuerySource source = cached[0] ? CacheQuerySource.MEMORY_CACHE : CacheQuerySource.LIVE;
        if (best == null) {
            ShaolibHitResultType type = uncertain[0] || !missing.isEmpty() ? ShaolibHitResultType.UNCERTAIN : ShaolibHitResultType.MISS;
            BlockPos endPos = BlockPos.containing(end);
            return new ShaolibBlockHitResult(type, end, Direction.getNearest(start.x - end.x, start.y - end.y, start.z - end.z),
                    endPos, Optional.empty(), end, endPos, CacheFreshness.FRESH, source, missingChunks, List.of());
        }
        Vec3 world = best.location(start, end);
        BlockPos worldPos = bestBody.isEmpty() ? best.pos() : BlockPos.containing(world);
        return new ShaolibBlockHitResult(ShaolibHitResultType.HIT, world, best.face(), worldPos, bestBody, bestLocal, best.pos(),
                CacheFreshness.FRESH, source, missingChunks, List.of());
    }

    /** Unloaded chunks are read from the cache when it holds them, else recorded as missing. */
    private static boolean readable(ServerLevel level, BlockPos pos, RaycastOptions options, Set<RaycastTraceChunk> missing,
                                    boolean[] uncertain, boolean[] cached) {
        int chunkX = pos.getX() >> 4;
        int chunkZ = pos.getZ() >> 4;
        if (level.hasChunk(chunkX, chunkZ)) {
            return true;
        }
        if (options.blockSource() == RaycastBlockSources.Source.LIVE_ONLY) {
            uncertain[0] = true;
            return false;
        }
        if (ShaolibCache.view(level).map(view -> view.contains(chunkX, chunkZ)).orElse(false)) {
            cached[0] = true;
            return true;
        }
        missing.add(new RaycastTraceChunk(chunkX, chunkZ));
        return false;
    }

    private static boolean solid(ServerLevel level, BlockPos pos, RaycastOptions options) {
        BlockState state = level.getBlockState(pos);
        if (!state.isAir() && !state.getCollisionShape(level, pos).isEmpty()) {
            return true;
        }
        return options.includeFluids() && !level.getFluidState(pos).isEmpty();
    }

    private static Vec3 transform(Matrix4dc matrix, Vec3 point) {
        Vector3d result = matrix.transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(result.x, result.y, result.z);
    }

    /** Walks the cells after a's own towards b up to fraction limit; t is the fraction where the cell is entered. */
    private static Optional<Cell> traverse(Vec3 a, Vec3 b, double limit, Predicate<BlockPos> stop) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        int x = (int) Math.floor(a.x);
        int y = (int) Math.floor(a.y);
        int z = (int) Math.floor(a.z);
        double tMaxX = boundary(a.x, x, dx);
        double tMaxY = boundary(a.y, y, dy);
        double tMaxZ = boundary(a.z, z, dz);
        double t = 0.0D;
        Direction face = Direction.getNearest(-dx, -dy, -dz);
        // The cell the ray starts in (its launcher, a director's own block) is never a hit.
        boolean startCell = true;
        while (t <= limit) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!startCell && stop.test(pos)) {
                return Optional.of(new Cell(t, pos, face));
            }
            startCell = false;
            if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
                t = tMaxX;
                x += dx > 0 ? 1 : -1;
                tMaxX += Math.abs(1.0D / dx);
                face = dx > 0 ? Direction.WEST : Direction.EAST;
            } else if (tMaxY <= tMaxZ) {
                t = tMaxY;
                y += dy > 0 ? 1 : -1;
                tMaxY += Math.abs(1.0D / dy);
                face = dy > 0 ? Direction.DOWN : Direction.UP;
            } else {
                t = tMaxZ;
                z += dz > 0 ? 1 : -1;
                tMaxZ += Math.abs(1.0D / dz);
                face = dz > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return Optional.empty();
    }

    private static double boundary(double start, int cell, double delta) {
        if (delta > 0.0D) {
            return (cell + 1 - start) / delta;
        }
        return delta < 0.0D ? (start - cell) / -delta : Double.POSITIVE_INFINITY;
    }

    private record Cell(double t, BlockPos pos, Direction face) {
        Vec3 location(Vec3 from, Vec3 to) {
            return from.add(to.subtract(from).scale(t));
        }
    }
}
