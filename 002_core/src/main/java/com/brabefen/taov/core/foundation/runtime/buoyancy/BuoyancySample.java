/*
 * Holds one immutable snapshot of the forces, torques and overlap volumes on a body, all in world
 * space. The canonical constructor copies each vector and replaces non-finite volumes with zero.
 * The copy methods hand out fresh mutable vectors, so callers can modify them without touching the
 * record.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public record BuoyancySample(
        Vector3dc forceWorld,
        Vector3dc torqueWorld,
        Vector3dc buoyancyForceWorld,
        Vector3dc buoyancyTorqueWorld,
        Vector3dc dragForceWorld,
        Vector3dc dragTorqueWorld,
        double rawOverlapVolume,
        double weightedVolume) {

    /**
     * Shorter form for callers that only have totals: the total force and torque also become the
     * buoyancy components, and both drag vectors are zero.
     */
    public BuoyancySample(
            Vector3dc forceWorld,
            Vector3dc torqueWorld,
            double rawOverlapVolume,
            double weightedVolume
    ) {
        this(
                forceWorld,
                torqueWorld,
                forceWorld,
                torqueWorld,
                new Vector3d(),
                new Vector3d(),
                rawOverlapVolume,
                weightedVolume
        );
    }

    public BuoyancySample {
        Objects.requireNonNull(forceWorld, "forceWorld");
        Objects.requireNonNull(torqueWorld, "torqueWorld");
        Objects.requireNonNull(buoyancyForceWorld, "buoyancyForceWorld");
        Objects.requireNonNull(buoyancyTorqueWorld, "buoyancyTorqueWorld");
        Objects.requireNonNull(dragForceWorld, "dragForceWorld");
        Objects.requireNonNull(dragTorqueWorld, "dragTorqueWorld");
        // Copying into new vectors means later changes to a mutable vector passed in never reach
        // the record, and the shorter constructor's shared force instance becomes two independent
        // copies.
        forceWorld = new Vector3d(forceWorld);
        torqueWorld = new Vector3d(torqueWorld);
        buoyancyForceWorld = new Vector3d(buoyancyForceWorld);
        buoyancyTorqueWorld = new Vector3d(buoyancyTorqueWorld);
        dragForceWorld = new Vector3d(dragForceWorld);
        dragTorqueWorld = new Vector3d(dragTorqueWorld);
        // A NaN or infinite volume is stored as 0.0; for example, a weightedVolume of NaN reads
        // back as 0.0.
        rawOverlapVolume = finiteOrZero(rawOverlapVolume);
        weightedVolume = finiteOrZero(weightedVolume);
    }

    public Vector3d forceWorldCopy() {
        return new Vector3d(forceWorld);
    }

    public Vector3d torqueWorldCopy() {
        return new Vector3d(torqueWorld);
    }

    public Vector3d buoyancyForceWorldCopy() {
        return new Vector3d(buoyancyForceWorld);
    }

    public Vector3d buoyancyTorqueWorldCopy() {
        return new Vector3d(buoyancyTorqueWorld);
    }

    public Vector3d dragForceWorldCopy() {
        return new Vector3d(dragForceWorld);
    }

    public Vector3d dragTorqueWorldCopy() {
        return new Vector3d(dragTorqueWorld);
    }

    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
