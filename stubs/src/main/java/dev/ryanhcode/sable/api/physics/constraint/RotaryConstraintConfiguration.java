// Stand-in for Sable's RotaryConstraintConfiguration: a hinge between two bodies (anchor and axis in each body's frame).
package dev.ryanhcode.sable.api.physics.constraint;

import org.joml.Vector3dc;

public record RotaryConstraintConfiguration(Vector3dc anchorA, Vector3dc anchorB, Vector3dc axisA, Vector3dc axisB) {
}
