/*
 * Predicted target motion as functions of time, giving position, velocity and acceleration so that
 * PredictedTrackProjector can run Newton steps on distance.
 */
package com.brabefen.taov.core.firecontrol;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public interface PredictedTrack extends DampedParabolicBallistics.TargetTrajectory {

    @Override
    @NotNull Vector3d positionAt(double time);

    @NotNull Vector3d velocityAt(double time);

    @NotNull Vector3d accelerationAt(double time);
}
