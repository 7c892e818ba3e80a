/*
 * Controls one buoyancy telemetry capture per server level through
 * `SableRapierBuoyancyTelemetryNative`. `start`, `startAll`, `stop`, `status` and `drain` each
 * pass the level to that native class. A successful start records the chosen workload per level so
 * that `status` can still report it once capture is no longer enabled. `drain` reads status first
 * to size the buffers, then decodes the rows and forgets the recorded workload. The level map uses
 * weak keys, so an unloaded level's entry can be collected, and it is synchronized because callers
 * may arrive from different threads.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.buoyancy.BuoyancyWorkload;
import com.brabefen.taov.core.foundation.runtime.buoyancy.telemetry.sable.SableRapierBuoyancyTelemetryNative;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;

public final class TaovBuoyancyTelemetry {
    public static final int DEFAULT_STEPS = 1_000;
    public static final int MAX_STEPS = 12_000;
    private static final Map<ServerLevel, BuoyancyWorkload> CAPTURE_WORKLOADS =
        Collections.synchronizedMap(new WeakHashMap<>());

    private TaovBuoyancyTelemetry() {}

    /**
     * Passes -1 as the target runtime id, which is the value `startAll` uses to request capture
     * over every body.
     */
    public static boolean startAll(ServerLevel level, int maxSteps, BuoyancyWorkload workload) {
        return start(level, -1, maxSteps, workload);
    }

    public static boolean start(ServerLevel level, BodyId bodyId, int maxSteps, BuoyancyWorkload workload) {
        return start(level, runtimeId(level, bodyId), maxSteps, workload);
    }

    public static void stop(ServerLevel level) {
        SableRapierBuoyancyTelemetryNative.stop(level);
    }

    /**
     * The native array is positional: enabled flag, target id, current step, max steps, workload
     * id, then the number of body rows. While capture is disabled, the workload remembered from
     * `start` takes precedence over the native id, and the native id is used only when no entry
     * exists.
     */
    public static BuoyancyTelemetryStatus status(ServerLevel level) {
        long[] values = SableRapierBuoyancyTelemetryNative.status(level);
        boolean enabled = values[0] != 0L;
        BuoyancyWorkload workload = enabled
            ? BuoyancyWorkload.fromNativeId(values[4])
            : CAPTURE_WORKLOADS.getOrDefault(level, BuoyancyWorkload.fromNativeId(values[4]));
        return new BuoyancyTelemetryStatus(
            enabled,
            Math.toIntExact(values[1]),
            values[2],
            values[3],
            workload,
            Math.toIntExact(values[5])
        );
    }

    public static BuoyancyTelemetrySnapshot drain(ServerLevel level) {
        BuoyancyTelemetryStatus status = status(level);
        // With no rows the buffers are skipped. The remembered workload is also left in place on
        // this path, unlike a drain that returns rows.
        if (status.bodyRows() <= 0) {
            return new BuoyancyTelemetrySnapshot(status, List.of());
        }

        // `multiplyExact` throws instead of silently wrapping if the row count times the width
        // overflows an int.
        long[] metadata = new long[Math.multiplyExact(status.bodyRows(), BuoyancyTelemetryRow.METADATA_WIDTH)];
        double[] values = new double[Math.multiplyExact(status.bodyRows(), BuoyancyTelemetryRow.VALUE_WIDTH)];
        // Only the first `count` rows reported by the native call are decoded, so a count lower
        // than the sized row count leaves the trailing buffer slots unread.
        int count = SableRapierBuoyancyTelemetryNative.drain(level, metadata, values);
        List<BuoyancyTelemetryRow> rows = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            rows.add(BuoyancyTelemetryRow.decode(metadata, values, index));
        }
        CAPTURE_WORKLOADS.remove(level);
        return new BuoyancyTelemetrySnapshot(status, rows);
    }

    private static boolean start(ServerLevel level, int targetRuntimeId, int maxSteps, BuoyancyWorkload workload) {
        boolean started = SableRapierBuoyancyTelemetryNative.start(
            level,
            targetRuntimeId,
            Math.clamp(maxSteps, 1, MAX_STEPS),
            workload
        );
        // The workload is recorded only after a start the native side accepted, so a refused start
        // leaves the previous entry unchanged.
        if (started) CAPTURE_WORKLOADS.put(level, workload);
        return started;
    }

    /**
     * Resolves a body id to the runtime id the native side uses. It fails for a body from another
     * dimension, a ground body, a level without a sublevel container, or a sublevel that is not a
     * live `ServerSubLevel`.
     */
    private static int runtimeId(ServerLevel level, BodyId bodyId) {
        if (!bodyId.dimension().equals(level.dimension()) || bodyId.isGround()) {
            throw new IllegalArgumentException("Body is not a dynamic body in this level");
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            throw new IllegalStateException("Sable sublevel container is unavailable");
        }
        SubLevel subLevel = container.getSubLevel(bodyId.id());
        if (!(subLevel instanceof ServerSubLevel serverSubLevel) || serverSubLevel.isRemoved()) {
            throw new IllegalArgumentException("Sable body is not loaded: " + bodyId.id());
        }
        return serverSubLevel.getRuntimeId();
    }
}
