/*
 * Simulates a closed-loop capture: from an initial aim error and angular velocity, each frame
 * measures the remaining orientation error, turns it into a target angular velocity and asks the
 * deployable controller for a clamped control. It then integrates the full aero plant over that
 * frame in substeps. Targets and control come from the schedule sampled at the fixed forward
 * speed, while the motion comes from the aero model itself. Every frame is recorded, and the run
 * ends after five consecutive settled frames or at the time limit.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class FixedWingDeployableCaptureSimulator {
    /**
     * Below this threshold, a remaining frame time, a rotation angle or a vector length counts as
     * zero.
     */
    private static final double EPSILON = 1e-12;

    private final FixedWingAeroModel plant;
    private final FixedWingDeployableSchedule schedule;
    private final FixedWingDeployableController controller;
    private final double frameTime;
    private final double simulationSubstep;
    private final double maximumRate;
    private final double terminalGain;
    private final double brakingFraction;
    private final double maximumControlDegrees;

    /**
     * Single-model form: the schedule has one entry, and the reference speed and frame time come
     * from that model's reference velocity z and frame time.
     */
    public FixedWingDeployableCaptureSimulator(
            FixedWingAeroModel plant,
            FixedWingDeployableModel deployableModel,
            double simulationSubstep,
            double maximumControlDegrees,
            double maximumRate,
            double terminalGain,
            double brakingFraction
    ) {
        this(
                plant,
                FixedWingDeployableSchedule.single(deployableModel),
                deployableModel.referenceVelocityLocal().z(),
                deployableModel.frameTime(),
                simulationSubstep,
                maximumControlDegrees,
                maximumRate,
                terminalGain,
                brakingFraction
        );
    }

    public FixedWingDeployableCaptureSimulator(
            FixedWingAeroModel plant,
            FixedWingDeployableSchedule schedule,
            double referenceForwardSpeed,
            double frameTime,
            double simulationSubstep,
            double maximumControlDegrees,
            double maximumRate,
            double terminalGain,
            double brakingFraction
    ) {
        this.plant = plant;
        this.schedule = schedule;
        this.controller = new FixedWingDeployableController(
                schedule,
                referenceForwardSpeed,
                maximumControlDegrees
        );
        this.frameTime = frameTime;
        this.simulationSubstep = simulationSubstep;
        this.maximumControlDegrees = maximumControlDegrees;
        this.maximumRate = maximumRate;
        this.terminalGain = terminalGain;
        this.brakingFraction = brakingFraction;
    }

    /**
     * Velocity stays fixed for the whole run, and only orientation and angular velocity change.
     * The z part of the initial aim error is dropped, so only x and y are captured. settlingTime
     * stays at maximumTime if the run never settles.
     */
    public CaptureResult simulate(
            Vector3dc velocityLocal,
            Vector3dc initialAimErrorRotationVector,
            Vector3dc initialAngularVelocity,
            double externalPitchAcceleration,
            double maximumTime
    ) {
        // The body starts rotated by the inverse of the aim error, so errorRotationVector reports
        // the initial aim error back on frame 0.
        Quaterniond bodyToTarget = quaternionFromRotationVector(
                new Vector3d(initialAimErrorRotationVector.x(), initialAimErrorRotationVector.y(), 0.0)
        );
        Quaterniond bodyToWorld = bodyToTarget.conjugate(new Quaterniond());
        Vector3d omega = new Vector3d(initialAngularVelocity);

        List<Frame> frames = new ArrayList<>();
        double maximumAimOvershoot = 0.0;
        int saturatedFrames = 0;
        int settledFrames = 0;
        boolean settled = false;
        double settlingTime = maximumTime;
        // Frames 0 through maximumFrames inclusive are visited; for example, maximumTime 2.0 and
        // frameTime 0.05 give 40, so there are at most 40 advances plus a final record at frame
        // 40.
        int maximumFrames = (int) Math.ceil(maximumTime / frameTime);
        for (int frameIndex = 0; frameIndex <= maximumFrames; ++frameIndex) {
            Vector3d error = errorRotationVector(bodyToWorld);
            Vector3d aimError = new Vector3d(error.x, error.y, 0.0);
            // Projects the current aim error onto the initial one. A negative projection means the
            // aim has crossed past the target, and the negated dot divided by the initial error
            // length is how far past the target it lies along that direction. With a zero initial
            // error the dot is 0, so the overshoot stays 0.
            double initialDot = aimError.x * initialAimErrorRotationVector.x()
                    + aimError.y * initialAimErrorRotationVector.y();
            maximumAimOvershoot = Math.max(
                    maximumAimOvershoot,
                    Math.max(0.0, -initialDot)
                            / Math.max(EPSILON, initialAimErrorRotationVector.length())
            );

            // Settled means an aim error within 0.1 degree and an angular speed of at most 0.01,
            // roll included, for five consecutive frames; any frame outside those limits resets
            // the count. The settling time is that of the first of the five, so frames 10 to 14
            // give 10 x frameTime.
            if (aimError.length() <= Math.toRadians(0.1) && omega.length() <= 0.01) {
                ++settledFrames;
                if (settledFrames >= 5) {
                    settled = true;
                    settlingTime = Math.max(0.0, (frameIndex - 4) * frameTime);
                }
            } else {
                settledFrames = 0;
            }
            // The last frame records the state only, with zero target and control, a predicted
            // velocity equal to the current one and no saturation, and no further advance is made.
            if (settled || frameIndex == maximumFrames) {
                frames.add(new Frame(
                        frameIndex,
                        frameIndex * frameTime,
                        error,
                        omega,
                        new Vector3d(),
                        FixedWingControl.ZERO,
                        omega,
                        false
                ));
                break;
            }

            // Target and control both use the fixed forward speed velocityLocal.z(), so a run
            // never changes schedule entry.
            Vector3d targetOmega = targetAngularVelocity(velocityLocal.z(), aimError);
            FixedWingDeployableController.Solution solution = controller.solve(
                    velocityLocal.z(),
                    omega,
                    targetOmega
            );
            if (solution.saturated()) {
                ++saturatedFrames;
            }
            // The plant is advanced before the frame is recorded, but the record keeps the error
            // and omega from before the advance, paired with the control applied to them.
            FrameAdvance advance = advanceFrame(
                    velocityLocal,
                    bodyToWorld,
                    omega,
                    solution.control(),
                    externalPitchAcceleration
            );
            frames.add(new Frame(
                    frameIndex,
                    frameIndex * frameTime,
                    error,
                    omega,
                    targetOmega,
                    solution.control(),
                    solution.predictedNextAngularVelocity(),
                    solution.saturated()
            ));
            bodyToWorld = advance.bodyToWorld();
            omega = advance.angularVelocity();
        }

        Vector3d finalError = errorRotationVector(bodyToWorld);
        return new CaptureResult(
                settled,
                settlingTime,
                finalError,
                omega,
                maximumAimOvershoot,
                saturatedFrames,
                List.copyOf(frames)
        );
    }

    /**
     * Builds a rate target for x and y only; roll is always aimed at zero. The usable deceleration
     * a is brakingFraction of full deflection times the Jacobian diagonal, floored at 0.1, and
     * sqrt(2 a |e|) is the speed from which that deceleration stops exactly at the target. The
     * smallest of that value, terminalGain x |e| and maximumRate is used, with the sign of the
     * error. For example, a = 2 and e = 0.25 give a braking rate of 1.0; with terminalGain 3 and
     * maximumRate 1.5 the target is 0.75.
     */
    private Vector3d targetAngularVelocity(double forwardSpeed, Vector3dc error) {
        FixedWingDeployableCoefficients coefficients = schedule.sample(forwardSpeed);
        Vector3d target = new Vector3d();
        for (int axis = 0; axis < 2; ++axis) {
            double acceleration = Math.max(
                    0.1,
                    brakingFraction * maximumControlDegrees
                            * Math.abs(coefficients.controlAccelerationJacobian().get(axis, axis))
            );
            double errorMagnitude = Math.abs(error.get(axis));
            double brakingRate = Math.sqrt(2.0 * acceleration * errorMagnitude);
            double terminalRate = terminalGain * errorMagnitude;
            target.setComponent(
                    axis,
                    Math.signum(error.get(axis))
                            * Math.min(maximumRate, Math.min(brakingRate, terminalRate))
            );
        }
        target.z = 0.0;
        return target;
    }

    /**
     * Splits the frame into substeps of at most simulationSubstep, with a shorter last one: 0.05
     * with 0.02 steps gives 0.02, 0.02 and 0.01. Control is held constant across all substeps, and
     * the EPSILON bound stops rounding residue from producing an extra tiny step.
     */
    private FrameAdvance advanceFrame(
            Vector3dc velocityLocal,
            Quaterniond initialBodyToWorld,
            Vector3dc initialOmega,
            FixedWingControl control,
            double externalPitchAcceleration
    ) {
        Quaterniond orientation = new Quaterniond(initialBodyToWorld);
        Vector3d omega = new Vector3d(initialOmega);
        double remaining = frameTime;
        while (remaining > EPSILON) {
            double step = Math.min(remaining, simulationSubstep);
            Vector3d previousOmega = new Vector3d(omega);
            Vector3d nextOmega = rk4Plant(
                    velocityLocal,
                    previousOmega,
                    control,
                    externalPitchAcceleration,
                    step
            );
            // Orientation is rotated by the mean of the start and end angular velocity of the
            // substep; add mutates previousOmega, which is a copy, and leaves nextOmega intact.
            Vector3d averageOmega = previousOmega.add(nextOmega).mul(0.5);
            double rotation = averageOmega.length() * step;
            // Skips near-zero rotations, where normalizing the averaged vector would divide by
            // almost zero.
            if (rotation > EPSILON) {
                Vector3d axis = averageOmega.normalize();
                // rotateAxis post-multiplies, so the rotation is about a body-frame axis;
                // renormalizing limits the drift that repeated products cause.
                orientation.rotateAxis(rotation, axis.x, axis.y, axis.z).normalize();
            }
            omega = nextOmega;
            remaining -= step;
        }
        return new FrameAdvance(orientation, omega);
    }

    /**
     * Classical fourth-order Runge-Kutta on angular velocity alone, with velocity and control held
     * fixed; each stage starts from a fresh copy of omega, so the input is never modified.
     */
    private Vector3d rk4Plant(
            Vector3dc velocity,
            Vector3dc omega,
            FixedWingControl control,
            double externalPitchAcceleration,
            double timeStep
    ) {
        Vector3d k1 = plantDerivative(velocity, omega, control, externalPitchAcceleration);
        Vector3d k2 = plantDerivative(
                velocity,
                new Vector3d(omega).fma(timeStep * 0.5, k1),
                control,
                externalPitchAcceleration
        );
        Vector3d k3 = plantDerivative(
                velocity,
                new Vector3d(omega).fma(timeStep * 0.5, k2),
                control,
                externalPitchAcceleration
        );
        Vector3d k4 = plantDerivative(
                velocity,
                new Vector3d(omega).fma(timeStep, k3),
                control,
                externalPitchAcceleration
        );
        return new Vector3d(omega)
                .fma(timeStep / 6.0, k1)
                .fma(timeStep / 3.0, k2)
                .fma(timeStep / 3.0, k3)
                .fma(timeStep / 6.0, k4);
    }

    /**
     * Returns the aero model's angular acceleration plus the external term on x, the axis the
     * controller pairs with pitch deflection.
     */
    private Vector3d plantDerivative(
            Vector3dc velocity,
            Vector3dc omega,
            FixedWingControl control,
            double externalPitchAcceleration
    ) {
        return new Vector3d(plant.evaluate(
                new FixedWingState(velocity, omega),
                control
        ).angularAccelerationLocal()).add(externalPitchAcceleration, 0.0, 0.0);
    }

    /**
     * Converts an axis-times-angle vector into a quaternion; below EPSILON it returns the identity
     * instead of dividing by a near-zero length.
     */
    private static Quaterniond quaternionFromRotationVector(Vector3dc rotationVector) {
        double angle = rotationVector.length();
        if (angle < EPSILON) {
            return new Quaterniond();
        }
        Vector3d axis = new Vector3d(rotationVector).div(angle);
        return new Quaterniond().rotateAxis(angle, axis.x, axis.y, axis.z);
    }

    /**
     * Converts the conjugate of bodyToWorld back to axis-times-angle form. Flipping a quaternion
     * with negative w picks the shorter rotation, so the angle 2 atan2(|v|, w) never exceeds pi.
     * For example, a bodyToWorld that is a 90 degree turn about x gives (-pi/2, 0, 0).
     */
    private static Vector3d errorRotationVector(Quaterniond bodyToWorld) {
        Quaterniond error = new Quaterniond(bodyToWorld).conjugate().normalize();
        if (error.w < 0.0) {
            error.set(-error.x, -error.y, -error.z, -error.w);
        }
        double vectorLength = Math.sqrt(error.x * error.x + error.y * error.y + error.z * error.z);
        if (vectorLength < EPSILON) {
            return new Vector3d();
        }
        double angle = 2.0 * Math.atan2(vectorLength, error.w);
        return new Vector3d(error.x, error.y, error.z).mul(angle / vectorLength);
    }

    /**
     * One recorded frame; the compact constructor copies every vector so a frame never shares the
     * loop's mutable instances.
     */
    public record Frame(
            int index,
            double time,
            Vector3dc errorRotationVector,
            Vector3dc angularVelocity,
            Vector3dc targetAngularVelocity,
            FixedWingControl control,
            Vector3dc predictedNextAngularVelocity,
            boolean saturated
    ) {
        public Frame {
            errorRotationVector = new Vector3d(errorRotationVector);
            angularVelocity = new Vector3d(angularVelocity);
            targetAngularVelocity = new Vector3d(targetAngularVelocity);
            predictedNextAngularVelocity = new Vector3d(predictedNextAngularVelocity);
        }
    }

    /**
     * Summary of a run; the vectors are copied and the frame list becomes an unmodifiable copy.
     */
    public record CaptureResult(
            boolean settled,
            double settlingTime,
            Vector3dc finalErrorRotationVector,
            Vector3dc finalAngularVelocity,
            double maximumAimOvershootRadians,
            int saturatedFrames,
            List<Frame> frames
    ) {
        public CaptureResult {
            finalErrorRotationVector = new Vector3d(finalErrorRotationVector);
            finalAngularVelocity = new Vector3d(finalAngularVelocity);
            frames = List.copyOf(frames);
        }
    }

    /**
     * Orientation and angular velocity at the end of one frame.
     */
    private record FrameAdvance(Quaterniond bodyToWorld, Vector3d angularVelocity) {}
}
