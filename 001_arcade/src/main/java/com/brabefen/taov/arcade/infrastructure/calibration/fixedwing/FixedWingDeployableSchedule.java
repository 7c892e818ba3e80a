/*
 * Stores deployable-model coefficients at several distinct forward speeds, kept in ascending
 * order. For any requested speed it returns coefficients by element-wise linear interpolation
 * between the two neighbouring nodes, clamped to the first or last node outside the covered range.
 * derive builds one node per given speed from the aero model, and single wraps an already derived
 * model.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.fixedwing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

public final class FixedWingDeployableSchedule {
    private final List<Node> nodes;

    /**
     * Sorts a copy of the input, so callers may pass nodes in any order. It then rejects repeats,
     * which become adjacent after sorting and fail the <= check. The stored list is unmodifiable.
     */
    public FixedWingDeployableSchedule(List<Node> nodes) {
        if (nodes == null || nodes.isEmpty()) {
            throw new IllegalArgumentException("at least one deployable model node is required");
        }
        List<Node> sorted = new ArrayList<>(nodes);
        sorted.sort(Comparator.comparingDouble(Node::forwardSpeed));
        for (int index = 1; index < sorted.size(); index++) {
            if (sorted.get(index).forwardSpeed() <= sorted.get(index - 1).forwardSpeed()) {
                throw new IllegalArgumentException("deployable model speeds must be unique");
            }
        }
        this.nodes = List.copyOf(sorted);
    }

    /**
     * The node speed is the z component of the model's reference velocity. Node rejects it if it
     * is zero, negative or not finite.
     */
    public static FixedWingDeployableSchedule single(FixedWingDeployableModel model) {
        return new FixedWingDeployableSchedule(List.of(new Node(
                model.referenceVelocityLocal().z(),
                FixedWingDeployableCoefficients.from(model)
        )));
    }

    /**
     * Input order does not matter because the constructor sorts. A repeated speed, or a
     * non-positive one, makes construction throw.
     */
    public static FixedWingDeployableSchedule derive(
            FixedWingAeroModel model,
            double[] forwardSpeeds,
            double frameTime,
            double integrationSubstep
    ) {
        List<Node> result = new ArrayList<>();
        for (double speed : forwardSpeeds) {
            FixedWingDeployableModel nodeModel = FixedWingDeployableModel.derive(
                    model,
                    new Vector3d(0.0, 0.0, speed),
                    frameTime,
                    integrationSubstep
            );
            result.add(new Node(
                    speed,
                    FixedWingDeployableCoefficients.from(nodeModel)
            ));
        }
        return new FixedWingDeployableSchedule(result);
    }

    public List<Node> nodes() {
        return nodes;
    }

    public FixedWingDeployableCoefficients sample(double forwardSpeed) {
        // Clamps outside the covered range. With nodes 60, 100 and 150, speed 40 returns the 60
        // coefficients and 200 returns the 150 coefficients unchanged.
        if (nodes.size() == 1 || forwardSpeed <= nodes.getFirst().forwardSpeed()) {
            return nodes.getFirst().coefficients();
        }
        if (forwardSpeed >= nodes.getLast().forwardSpeed()) {
            return nodes.getLast().coefficients();
        }
        // Finds the first node at or above the speed. For example, speed 120 picks low = 100 and
        // high = 150, so t = (120 - 100) / 50 = 0.4.
        for (int index = 1; index < nodes.size(); index++) {
            Node high = nodes.get(index);
            if (forwardSpeed <= high.forwardSpeed()) {
                Node low = nodes.get(index - 1);
                double t = (forwardSpeed - low.forwardSpeed())
                        / (high.forwardSpeed() - low.forwardSpeed());
                return interpolate(low.coefficients(), high.coefficients(), t);
            }
        }
        // Reached only when no comparison above succeeds, as happens for a NaN speed.
        throw new IllegalStateException("failed to find deployable schedule interval");
    }

    private static FixedWingDeployableCoefficients interpolate(
            FixedWingDeployableCoefficients low,
            FixedWingDeployableCoefficients high,
            double t
    ) {
        // Each matrix and the offset are blended independently. The interpolated g_inv is
        // therefore the blend of the two inverses, which in general differs from the inverse of
        // the blended G.
        return new FixedWingDeployableCoefficients(
                interpolate(low.stateTransition(), high.stateTransition(), t),
                interpolate(low.controlResponse(), high.controlResponse(), t),
                interpolate(low.inverseControlResponse(), high.inverseControlResponse(), t),
                interpolate(low.controlAccelerationJacobian(), high.controlAccelerationJacobian(), t),
                new Vector3d(low.affineOffset()).lerp(high.affineOffset(), t)
        );
    }

    /**
     * Computes low + (high - low) * t per element. t = 0 yields low and t = 1 yields high, with
     * the (column, row) indexing used the same way on both sides.
     */
    private static Matrix3d interpolate(
            Matrix3dc low,
            Matrix3dc high,
            double t
    ) {
        Matrix3d result = new Matrix3d().zero();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                result.set(
                        column,
                        row,
                        low.get(column, row)
                                + (high.get(column, row) - low.get(column, row)) * t
                );
            }
        }
        return result;
    }

    public record Node(
            double forwardSpeed,
            FixedWingDeployableCoefficients coefficients
    ) {
        /**
         * A speed that is zero, negative, NaN or infinite is rejected, as are null coefficients.
         */
        public Node {
            if (!Double.isFinite(forwardSpeed) || forwardSpeed <= 0.0) {
                throw new IllegalArgumentException("forward speed must be positive and finite");
            }
            if (coefficients == null) {
                throw new IllegalArgumentException("coefficients must not be null");
            }
        }
    }
}
