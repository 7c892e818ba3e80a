/*
 * Decides whether a straight line from a start point to a target point is blocked by terrain. A
 * sparse raycast, which may read cached blocks, is classified in a fixed order: missing chunks,
 * uncertain, miss, stale hit, confirmed hit. A stale cached hit inside a loaded chunk is traced
 * again using only live blocks in a window around the hit. If that window is clear, one more
 * primary trace resumes past it and is classified with rechecks turned off, so one query triggers
 * at most one live recheck.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.brabefen.shaolib.api.cache.CacheFreshness;
import com.brabefen.shaolib.api.cache.CacheQuerySource;
import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastSamplingMethod;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.taov.weapons.infrastructure.shaolib.ShaolibRaycastPrefetchThrottle;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

final class HellfireTerrainVisibility {
    /**
     * Distance between samples on the primary ray; the live recheck samples every 1.0 instead.
     */
    private static final double SPARSE_STEP = 2.0;
    /**
     * Half-width of the live recheck window; it spans 4 blocks before and after the hit, clamped
     * to the segment.
     */
    private static final double LIVE_RECHECK_MARGIN = 4.0;
    private static final int MAX_STEPS = 8192;

    /**
     * Traces blocks only, ignores fluids, and accepts either live or cached block data.
     */
    private static final RaycastOptions PRIMARY_OPTIONS = RaycastOptions.builder()
                                                                        .targetMode(RaycastTargetMode.WORLD_ONLY)
                                                                        .blockSource(RaycastBlockSources.liveOrCache())
                                                                        .samplingMethod(RaycastSamplingMethod.SPARSE_STEP)
                                                                        .sparseStep(SPARSE_STEP)
                                                                        .maxSteps(MAX_STEPS)
                                                                        .includeFluids(false)
                                                                        .build();

    /**
     * Inherits every primary setting except the block source, which is live only, and the step,
     * which is finer.
     */
    private static final RaycastOptions LIVE_RECHECK_OPTIONS = RaycastOptions.builder(PRIMARY_OPTIONS)
                                                                             .blockSource(RaycastBlockSources.liveOnly())
                                                                             .sparseStep(1.0)
                                                                             .build();

    private HellfireTerrainVisibility() {
    }

    /**
     * Points closer than 1.0E-4 blocks (squared distance 1.0E-8) count as clear, and no raycast is
     * made.
     */
    static @NotNull VisibilityResult check(@NotNull ServerLevel level, @NotNull Vec3 start, @NotNull Vec3 target) {
        if (start.distanceToSqr(target) < 1.0E-8) {
            return VisibilityResult.clearResult();
        }
        ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(level, start, target, PRIMARY_OPTIONS);
        return classify(level, start, target, hit, true);
    }

    /**
     * allowLiveRecheck is false only for the resumed trace, which is what limits a query to one
     * recheck.
     */
    private static @NotNull VisibilityResult classify(
            @NotNull ServerLevel level,
            @NotNull Vec3 start,
            @NotNull Vec3 target,
            @NotNull ShaolibBlockHitResult hit,
            boolean allowLiveRecheck
    ) {
        // Checked first, so even a MISS over missing chunks is reported as blocked until those
        // chunks are prefetched.
        if (!hit.missingTraceChunks().isEmpty()) {
            ShaolibRaycastPrefetchThrottle.enqueue(level, hit.missingTraceChunks());
            return VisibilityResult.blocked(VisibilityBlockReason.PENDING_PREFETCH);
        }

        if (hit.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
            return VisibilityResult.blocked(VisibilityBlockReason.UNCERTAIN);
        }

        if (hit.shaolibType() == ShaolibHitResultType.MISS) {
            return VisibilityResult.clearResult();
        }

        // A stale hit whose chunk is not loaded, or one found after the single recheck was used,
        // is assumed blocked (CACHE_ASSUMED).
        if (isStale(hit)) {
            if (allowLiveRecheck && hasLiveChunk(level, hit.getBlockPos())) {
                return recheckStaleHit(level, start, target, hit);
            }
            return VisibilityResult.blocked(VisibilityBlockReason.CACHE_ASSUMED);
        }

        return VisibilityResult.blocked(VisibilityBlockReason.CONFIRMED);
    }

    // Re-traces live blocks around a cached hit, then resumes the normal trace past that window once.
    private static @NotNull VisibilityResult recheckStaleHit(
            @NotNull ServerLevel level,
            @NotNull Vec3 start,
            @NotNull Vec3 target,
            @NotNull ShaolibBlockHitResult staleHit
    ) {
        // Example: start at 0, target at 20 on one axis, stale hit at 10. The window is 6 to 14,
        // and if it is clear the trace resumes at 14.25. With the hit at 18, the window runs to
        // min(20, 22) = 20, so a clear window returns clear directly.
        Vec3 direction = target.subtract(start);
        double totalDistance = direction.length();
        // Guards the division by totalDistance in the normalisation below.
        if (totalDistance < 1.0E-8) {
            return VisibilityResult.clearResult();
        }
        direction = direction.scale(1.0 / totalDistance);

        double hitDistance = start.distanceTo(staleHit.getLocation());
        double fromDistance = Math.max(0.0, hitDistance - LIVE_RECHECK_MARGIN);
        double toDistance = Math.min(totalDistance, hitDistance + LIVE_RECHECK_MARGIN);
        Vec3 localStart = start.add(direction.scale(fromDistance));
        Vec3 localEnd = start.add(direction.scale(toDistance));
        ShaolibBlockHitResult live = ShaolibRaycasts.raycast(
                level,
                localStart,
                localEnd,
                LIVE_RECHECK_OPTIONS
        );
        if (live.shaolibType() == ShaolibHitResultType.HIT) {
            return VisibilityResult.blocked(VisibilityBlockReason.CONFIRMED);
        }
        if (live.shaolibType() == ShaolibHitResultType.UNCERTAIN) {
            return VisibilityResult.blocked(VisibilityBlockReason.UNCERTAIN);
        }
        // The window already reached the target, so nothing past it is left to trace.
        if (toDistance >= totalDistance - 1.0E-6) {
            return VisibilityResult.clearResult();
        }

        // The 0.25 offset starts the resumed trace just past the window end, clamped so it never
        // passes the target.
        Vec3 resumeStart = start.add(direction.scale(Math.min(totalDistance, toDistance + 0.25)));
        ShaolibBlockHitResult resumed = ShaolibRaycasts.raycast(level, resumeStart, target, PRIMARY_OPTIONS);
        return classify(level, resumeStart, target, resumed, false);
    }

    /**
     * Any one of the three signals marks the hit as stale.
     */
    private static boolean isStale(@NotNull ShaolibBlockHitResult hit) {
        return hit.freshness() == CacheFreshness.DIRTY
               || hit.querySource() == CacheQuerySource.STALE_MEMORY_CACHE
               || !hit.dirtyTraceChunks().isEmpty();
    }

    private static boolean hasLiveChunk(@NotNull ServerLevel level, @NotNull BlockPos pos) {
        // Shifting by 4 turns block coordinates into chunk coordinates, 16 blocks per chunk; for
        // example x = 33 gives 2 and x = -1 gives -1.
        return level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /**
     * clear is true only with reason NONE; every blocked result carries one of the other reasons.
     */
    record VisibilityResult(boolean clear, @NotNull VisibilityBlockReason reason) {
        private static @NotNull VisibilityResult clearResult() {
            return new VisibilityResult(true, VisibilityBlockReason.NONE);
        }

        private static @NotNull VisibilityResult blocked(@NotNull VisibilityBlockReason reason) {
            return new VisibilityResult(false, reason);
        }
    }

    enum VisibilityBlockReason {
        NONE,
        CONFIRMED,
        CACHE_ASSUMED,
        PENDING_PREFETCH,
        UNCERTAIN
    }
}
