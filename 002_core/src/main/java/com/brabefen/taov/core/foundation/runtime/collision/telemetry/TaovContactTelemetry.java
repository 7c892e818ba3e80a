/*
 * Entry point for contact telemetry on one Sable body: start resolves the body's runtime id and
 * clamps the limits, then each call delegates to the native bridge for the level's Rapier scene.
 * drain reads the status first to size a flat buffer, then decodes the records the bridge wrote
 * into samples. Records are exchanged as fixed-width rows of VALUE_COUNT doubles.
 */
package com.brabefen.taov.core.foundation.runtime.collision.telemetry;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.collision.telemetry.sable.SableRapierContactTelemetryNative;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

public final class TaovContactTelemetry {
    /**
     * Doubles per record; must equal the layout read by ContactTelemetrySample.decode.
     */
    public static final int VALUE_COUNT = 27;
    public static final int DEFAULT_STEPS = 100;
    public static final int DEFAULT_MAX_RECORDS = 8192;
    public static final int MAX_STEPS = 1200;
    public static final int MAX_RECORDS = 32768;

    private TaovContactTelemetry() { }

    /**
     * maxSteps is clamped to 1..1200 and maxRecords to 1..32768, e.g. 0 steps becomes 1 and 50000
     * records becomes 32768. Throws before reaching native code if the body is not a loaded
     * dynamic body of this level.
     */
    public static boolean start(ServerLevel level, BodyId bodyId, int maxSteps, int maxRecords) {
        int runtimeId = runtimeId(level, bodyId);
        return SableRapierContactTelemetryNative.start(
            level,
            runtimeId,
            Math.clamp(maxSteps, 1, MAX_STEPS),
            Math.clamp(maxRecords, 1, MAX_RECORDS)
        );
    }

    public static void stop(ServerLevel level) {
        SableRapierContactTelemetryNative.stop(level);
    }

    /**
     * Indices are fixed: enabled flag, target runtime id, current step, max steps, buffered
     * records, dropped records. toIntExact throws if the buffered count exceeds the int range.
     */
    public static ContactTelemetryStatus status(ServerLevel level) {
        long[] values = SableRapierContactTelemetryNative.status(level);
        return new ContactTelemetryStatus(
            values[0] != 0L,
            (int) values[1],
            values[2],
            values[3],
            Math.toIntExact(values[4]),
            values[5]
        );
    }

    /**
     * The buffer holds bufferedRecords × 27 doubles, e.g. 100 records need 2700, and multiplyExact
     * throws on overflow. Only the count the bridge reports is decoded, so a shorter drain leaves
     * trailing slots unread; the snapshot keeps the status read before draining.
     */
    public static ContactTelemetrySnapshot drain(ServerLevel level) {
        ContactTelemetryStatus status = status(level);
        // Skips the native drain entirely when nothing is buffered.
        if (status.bufferedRecords() == 0) {
            return new ContactTelemetrySnapshot(status, List.of());
        }
        double[] values = new double[Math.multiplyExact(status.bufferedRecords(), VALUE_COUNT)];
        int count = SableRapierContactTelemetryNative.drain(level, values);
        var samples = new ArrayList<ContactTelemetrySample>(count);
        for (int index = 0; index < count; index++) {
            samples.add(ContactTelemetrySample.decode(values, index * VALUE_COUNT));
        }
        return new ContactTelemetrySnapshot(status, samples);
    }

    /**
     * Checks in order: same dimension and not ground, container present, then a server sublevel
     * that exists and has not been removed. Each failure throws instead of returning an id.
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
