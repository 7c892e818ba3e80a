/*
 * Simulates an orientation-capture run frame by frame. Each frame measures the rotation error from
 * the current orientation back to identity, asks the chosen planner for a target angular velocity,
 * and has FixedWingOneFrameController solve for a control. It then integrates angular velocity and
 * orientation over the frame in substeps with the shared RK4 step. The loop tracks overshoot along
 * the initial error axis, cross-axis error, integrated error and saturated frames, and ends once
 * settled or at the frame limit. Constructor arguments fix gains and step sizes for every run, and
 * no per-run state is kept on the instance.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * RK4 simulation of capturing a target view orientation with a fixed-wing
 * rotational model at constant body-frame velocity. The target orientation is
 * the identity; the error is the rotation vector of the conjugated body-to-world
 * orientation.
 */
public final class FixedWingViewCaptureSimulator {

    private static final double EPSILON = 1.0e-12;

    private final FixedWingAeroModel model;
    private final FixedWingRotationalSimulator rotationalSimulator;
    private final FixedWingOneFrameController oneFrameController;
    private final double frameTime;
    private final double simulationSubstep;
    private final double maximumRate;
    private final double angleRateGain;
    private final double terminalAngleRateGain;
    private final double brakingAccelerationFraction;

    public FixedWingViewCaptureSimulator(
        FixedWingAeroModel model,
        double frameTime,
        double simulationSubstep,
        double maximumControlDegrees,
        double maximumRate,
        double angleRateGain
    ) {
        // The short form sets the terminal gain to three times the angle-rate gain and uses the
        // full braking-acceleration fraction.
        this(model, frameTime, simulationSubstep, maximumControlDegrees, maximumRate,
            angleRateGain, angleRateGain * 3.0, 1.0);
    }

    public FixedWingViewCaptureSimulator(
        FixedWingAeroModel model,
        double frameTime,
        double simulationSubstep,
        double maximumControlDegrees,
        double maximumRate,
        double angleRateGain,
        double terminalAngleRateGain,
        double brakingAccelerationFraction
    ) {
        this.model = model;
        this.rotationalSimulator = new FixedWingRotationalSimulator(model);
        // The rotational simulator and controller are created before the checks below run;
        // maximumControlDegrees goes only to the controller and isn't checked in this class.
        this.oneFrameController = new FixedWingOneFrameController(
            model,
            frameTime,
            simulationSubstep,
            maximumControlDegrees
        );
        this.frameTime = requirePositive(frameTime, "frame time");
        this.simulationSubstep = requirePositive(simulationSubstep, "simulation substep");
        this.maximumRate = requirePositive(maximumRate, "maximum rate");
        this.angleRateGain = requirePositive(angleRateGain, "angle rate gain");
        this.terminalAngleRateGain = requirePositive(terminalAngleRateGain, "terminal angle rate gain");
        // The fraction must lie in (0, 1]; it scales the braking acceleration used by the
        // BRAKING_ENVELOPE planner.
        if (!Double.isFinite(brakingAccelerationFraction) ||
            brakingAccelerationFraction <= 0.0 || brakingAccelerationFraction > 1.0) {
            throw new IllegalArgumentException(
                "braking acceleration fraction must be in (0, 1]"
            );
        }
        this.brakingAccelerationFraction = brakingAccelerationFraction;
    }

    public CaptureResult simulate(
        Planner planner,
        Vector3dc velocityLocal,
        Vector3dc initialErrorRotationVector,
        Vector3dc initialAngularVelocity,
        double maximumTime
    ) {
        if (planner == null) {
            throw new IllegalArgumentException("planner must not be null");
        }
        // The given error is the body-to-target rotation, so the starting body-to-world
        // orientation is its conjugate. errorRotationVector conjugates again, so frame 0 reports
        // the given vector when its angle is below π.
        Quaterniond bodyToTarget = quaternionFromRotationVector(initialErrorRotationVector);
        Quaterniond bodyToWorld = bodyToTarget.conjugate(new Quaterniond());
        Vector3d omega = new Vector3d(initialAngularVelocity);
        List<Frame> frames = new ArrayList<>();
        double initialErrorLength = initialErrorRotationVector.length();
        // With zero initial error the axis defaults to +x, so overshoot and cross error stay
        // defined.
        Vector3d initialErrorAxis = initialErrorLength < EPSILON ?
            new Vector3d(1.0, 0.0, 0.0) :
            new Vector3d(initialErrorRotationVector).div(initialErrorLength);
        double maximumOvershoot = 0.0;
        double maximumCrossError = 0.0;
        double integratedError = 0.0;
        int saturatedFrames = 0;
        int settledFrames = 0;
        // The frame count rounds up, and the loop runs one extra iteration to record a final frame
        // at index maximumFrames.
        int maximumFrames = (int) Math.ceil(maximumTime / frameTime);
        boolean settled = false;
        // Reported unchanged when the run never settles.
        double settlingTime = maximumTime;

        for (int frameIndex = 0; frameIndex <= maximumFrames; frameIndex++) {
            Vector3d error = errorRotationVector(bodyToWorld);
            double alongInitialAxis = error.dot(initialErrorAxis);
            // Overshoot counts only error that has passed to the opposite side along the initial
            // axis.
            maximumOvershoot = Math.max(maximumOvershoot, Math.max(0.0, -alongInitialAxis));
            // Cross error is the part of the error perpendicular to the initial axis: the error
            // minus its projection onto that axis.
            Vector3d crossErrorVector = new Vector3d(initialErrorAxis)
                .mul(alongInitialAxis)
                .sub(error)
                .negate();
            maximumCrossError = Math.max(maximumCrossError, crossErrorVector.length());
            // Rectangle sum of |error| times frameTime, including the final recorded frame.
            integratedError += error.length() * frameTime;

            // Settled after five consecutive frames within 0.1 degrees and 0.01 rad/s.
            if (error.length() <= Math.toRadians(0.1) && omega.length() <= 0.01) {
                settledFrames++;
                if (settledFrames >= 5) {
                    settled = true;
                    // Settling time is the start of the five-frame run; e.g. a fifth settled frame
                    // at index 12 with 0.02 s frames gives (12 - 4) × 0.02 = 0.16 s.
                    settlingTime = Math.max(0.0, (frameIndex - 4) * frameTime);
                }
            } else {
                settledFrames = 0;
            }
            // The terminal frame records the state with zero target and zero control, and no
            // integration follows it.
            if (settled || frameIndex == maximumFrames) {
                frames.add(new Frame(frameIndex, frameIndex * frameTime, error, omega,
                    new Vector3d(), FixedWingControl.ZERO, false));
                break;
            }

            FixedWingState state = new FixedWingState(velocityLocal, omega);
            Vector3d targetOmega = targetAngularVelocity(planner, state, error);
            FixedWingOneFrameController.Solution solution =
                oneFrameController.solveAffineDiscrete(state, targetOmega);
            FixedWingControl control = new FixedWingControl(
                solution.appliedControlDegrees().x(),
                solution.appliedControlDegrees().y(),
                solution.appliedControlDegrees().z()
            );
            if (solution.saturated()) {
                saturatedFrames++;
            }
            frames.add(new Frame(frameIndex, frameIndex * frameTime, error, omega,
                targetOmega, control, solution.saturated()));

            FrameAdvance advance = advanceFrame(velocityLocal, bodyToWorld, omega, control);
            bodyToWorld = advance.bodyToWorld();
            omega = advance.angularVelocity();
        }
        Vector3d finalError = errorRotationVector(bodyToWorld);
        return new CaptureResult(planner, settled, settlingTime, finalError, omega,
            maximumOvershoot, maximumCrossError, integratedError, saturatedFrames,
            List.copyOf(frames));
    }

    private Vector3d targetAngularVelocity(
        Planner planner,
        FixedWingState state,
        Vector3dc error
    ) {
        return switch (planner) {
            // Proportional planner: each component of the rate is the gain times the error,
            // clamped to ±maximumRate.
            case PROPORTIONAL_RATE ->
                new Vector3d(
                    clampRate(error.x() * angleRateGain),
                    clampRate(error.y() * angleRateGain),
                    clampRate(error.z() * angleRateGain)
                );
            case BRAKING_ENVELOPE -> brakingEnvelopeTarget(state, error);
            // The target 2·error/frameTime minus the current rate makes the average of current and
            // target rates, times frameTime, equal the error. E.g. 0.02 rad of error, 0.02 s
            // frames and zero rate give 2 rad/s before clamping.
            case ONE_FRAME_ANGLE ->
                new Vector3d(
                    clampRate(2.0 * error.x() / frameTime - state.angularVelocityLocal().x()),
                    clampRate(2.0 * error.y() / frameTime - state.angularVelocityLocal().y()),
                    clampRate(2.0 * error.z() / frameTime - state.angularVelocityLocal().z())
                );
        };
    }

    private Vector3d brakingEnvelopeTarget(
        FixedWingState state,
        Vector3dc error
    ) {
        // Linearizes at the current state with 1e-3 rad/s and 0.01-degree steps; only the diagonal
        // of the control matrix is used, as each axis's control authority.
        FixedWingLinearization linearization = FixedWingResponseAnalyzer.linearize(
            model,
            state,
            1.0e-3,
            0.01
        );
        Matrix3dc controls = linearization.controlJacobian();
        Vector3d target = new Vector3d();
        for (int axis = 0; axis < 3; axis++) {
            // The braking acceleration is the fraction times 8 times the diagonal authority,
            // floored at 0.1 so a near-zero authority still yields a nonzero target.
            double brakingAcceleration = Math.max(
                0.1,
                brakingAccelerationFraction * 8.0 * Math.abs(controls.get(axis, axis))
            );
            // sqrt(2a|e|) is the rate that constant deceleration a brings to rest in exactly |e|.
            // The terminal gain caps it near zero error, and maximumRate caps it overall. E.g. a =
            // 2 and e = 0.25 rad give 1 rad/s, and a terminal gain of 3 lowers it to 0.75.
            double magnitude =
                Math.sqrt(2.0 * brakingAcceleration * Math.abs(error.get(axis)));
            double terminalMagnitude =
                terminalAngleRateGain * Math.abs(error.get(axis));
            double limitedMagnitude =
                Math.min(maximumRate, Math.min(magnitude, terminalMagnitude));
            // The target points toward reducing the error, and zero error gives a zero target.
            target.setComponent(axis, Math.signum(error.get(axis)) * limitedMagnitude);
        }
        return target;
    }

    private FrameAdvance advanceFrame(
        Vector3dc velocityLocal,
        Quaterniond initialBodyToWorld,
        Vector3dc initialOmega,
        FixedWingControl control
    ) {
        // Each substep turns the orientation by the average of its start and end rates. rotateAxis
        // post-multiplies, so the turn is about the body axis, and renormalising each substep
        // limits drift.
        Quaterniond orientation = new Quaterniond(initialBodyToWorld);
        Vector3d omega = new Vector3d(initialOmega);
        double remaining = frameTime;
        while (remaining > EPSILON) {
            double step = Math.min(remaining, simulationSubstep);
            Vector3d previousOmega = new Vector3d(omega);
            Vector3d nextOmega = rotationalSimulator.rk4Step(velocityLocal, previousOmega, control, step);
            Vector3d averageOmega = previousOmega.add(nextOmega).mul(0.5);
            double rotation = averageOmega.length() * step;
            // Rotations under EPSILON are skipped so the zero vector is never normalised.
            if (rotation > EPSILON) {
                Vector3d axis = averageOmega.normalize();
                orientation.rotateAxis(rotation, axis.x, axis.y, axis.z).normalize();
            }
            omega = nextOmega;
            remaining -= step;
        }
        return new FrameAdvance(orientation, omega);
    }

    private double clampRate(double value) {
        return Math.max(-maximumRate, Math.min(maximumRate, value));
    }

    /**
     * The vector's length is the angle and its direction the axis; a near-zero length gives the
     * identity.
     */
    private static Quaterniond quaternionFromRotationVector(Vector3dc rotationVector) {
        double angle = rotationVector.length();
        if (angle < EPSILON) {
            return new Quaterniond();
        }
        Vector3d axis = new Vector3d(rotationVector).div(angle);
        return new Quaterniond().rotateAxis(angle, axis.x, axis.y, axis.z);
    }

    private static Vector3d errorRotationVector(Quaterniond bodyToWorld) {
        // The conjugate of body-to-world is the body's rotation back to the target. Flipping to w
        // ≥ 0 picks the shorter of the two equivalent quaternions, so the angle lies in [0, π].
        Quaterniond error = new Quaterniond(bodyToWorld).conjugate().normalize();
        if (error.w < 0.0) {
            error.set(-error.x, -error.y, -error.z, -error.w);
        }
        double vectorLength = Math.sqrt(error.x * error.x + error.y * error.y + error.z * error.z);
        if (vectorLength < EPSILON) {
            return new Vector3d();
        }
        // E.g. 90° about z has vector part (0, 0, √½) and w = √½, giving angle π/2 and vector (0,
        // 0, π/2).
        double angle = 2.0 * Math.atan2(vectorLength, error.w);
        return new Vector3d(error.x, error.y, error.z).mul(angle / vectorLength);
    }

    private static double requirePositive(double value, String label) {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(label + " must be positive and finite");
        }
        return value;
    }

    public enum Planner {
        PROPORTIONAL_RATE,
        BRAKING_ENVELOPE,
        ONE_FRAME_ANGLE
    }

    public record Frame(
        int index,
        double time,
        Vector3dc errorRotationVector,
        Vector3dc angularVelocity,
        Vector3dc targetAngularVelocity,
        FixedWingControl control,
        boolean saturated
    ) {

        public Frame {
            errorRotationVector = new Vector3d(errorRotationVector);
            angularVelocity = new Vector3d(angularVelocity);
            targetAngularVelocity = new Vector3d(targetAngularVelocity);
        }
    }

    public record CaptureResult(
        Planner planner,
        boolean settled,
        double settlingTime,
        Vector3dc finalErrorRotationVector,
        Vector3dc finalAngularVelocity,
        double maximumOvershootRadians,
        double maximumCrossErrorRadians,
        double integratedErrorRadiansSeconds,
        int saturatedFrames,
        List<Frame> frames
    ) {

        public CaptureResult {
            finalErrorRotationVector = new Vector3d(finalErrorRotationVector);
            finalAngularVelocity = new Vector3d(finalAngularVelocity);
            // The frame list is stored as an unmodifiable copy.
            frames = List.copyOf(frames);
        }
    }

    /**
     * Carries the orientation and rate out of advanceFrame together.
     */
    private record FrameAdvance(Quaterniond bodyToWorld, Vector3d angularVelocity) {
    }
}
