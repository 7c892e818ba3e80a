/*
 * One contact point recorded by the native telemetry for a target body, decoded from a flat double
 * array where each record occupies 27 consecutive values.
 */
package com.brabefen.taov.core.foundation.runtime.collision.telemetry;

import net.minecraft.core.BlockPos;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record ContactTelemetrySample(
    long step,
    int targetBodyRuntimeId,
    int otherBodyRuntimeId,
    net.minecraft.core.BlockPos targetBlock,
    net.minecraft.core.BlockPos otherBlock,
    long manifoldIndex,
    int contactIndex,
    Vector3dc pointWorld,
    Vector3dc normalOnTargetWorld,
    double distance,
    double normalImpulse,
    double normalForce,
    double tangentImpulse,
    boolean newContact,
    int manifoldContactCount,
    double pairTotalForce,
    double warmstartImpulse,
    double friction,
    double restitution
) {
    /**
     * Reads values[offset] to values[offset + 26] in component order; integer fields are truncated
     * by casts, and the new-contact flag is true for any nonzero value. The offset must leave 27
     * values in the array, e.g. the third record starts at offset 54.
     */
    static ContactTelemetrySample decode(double[] values, int offset) {
        return new ContactTelemetrySample(
            (long) values[offset],
            (int) values[offset + 1],
            (int) values[offset + 2],
            new net.minecraft.core.BlockPos((int) values[offset + 3], (int) values[offset + 4], (int) values[offset + 5]),
            new net.minecraft.core.BlockPos((int) values[offset + 6], (int) values[offset + 7], (int) values[offset + 8]),
            (long) values[offset + 9],
            (int) values[offset + 10],
            new Vector3d(values[offset + 11], values[offset + 12], values[offset + 13]),
            new Vector3d(values[offset + 14], values[offset + 15], values[offset + 16]),
            values[offset + 17],
            values[offset + 18],
            values[offset + 19],
            values[offset + 20],
            values[offset + 21] != 0.0D,
            (int) values[offset + 22],
            values[offset + 23],
            values[offset + 24],
            values[offset + 25],
            values[offset + 26]
        );
    }

    /**
     * A negative other-body runtime id marks contact with world terrain; the report uses this to
     * collect and sum forces per world block.
     */
    public boolean contactsWorld() {
        return otherBodyRuntimeId < 0;
    }
}
