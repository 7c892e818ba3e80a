/*
 * Frozen view of a weapon mount at fire time: body-space position, base position, toss offset and
 * heading, plus the carrying body's world velocity, angular velocity and body-to-world matrix. The
 * constructor copies every vector and the matrix and falls back to zero vectors, a +Z heading and
 * an identity matrix. Helper methods move positions and directions into world space.
 * tossVelocityWorld combines muzzle velocity along the aim, the rotational velocity of the launch
 * point and the body's own velocity.
 */
package com.brabefen.taov.core.airweapon.mount;

import com.brabefen.taov.core.airweapon.physics.AirLaunchEnvelope;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;
import com.brabefen.taov.core.math.TaovVectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public record AirWeaponMountSnapshot(
        Vector3d positionInBody,
        Vector3d basePositionInBody,
        Vector3d tossOffsetInBody,
        Vector3d headingInBody,
        Vector3d baseVelocityWorld,
        Vector3d baseOmegaWorld,
        Matrix4dc bodyToWorld
) {
    /**
     * Identity transform with heading +Z, used when a fire request has no mount snapshot.
     */
    public static final AirWeaponMountSnapshot EMPTY = new AirWeaponMountSnapshot(
            new Vector3d(),
            new Vector3d(),
            new Vector3d(),
            new Vector3d(0.0, 0.0, 1.0),
            new Vector3d(),
            new Vector3d(),
            new Matrix4d()
    );

    public AirWeaponMountSnapshot {
        positionInBody = TaovVectors.copyOrZero(positionInBody);
        basePositionInBody = TaovVectors.copyOrZero(basePositionInBody);
        tossOffsetInBody = TaovVectors.copyOrZero(tossOffsetInBody);
        headingInBody = TaovVectors.normalizeOrDefault(headingInBody, new Vector3d(0.0, 0.0, 1.0));
        baseVelocityWorld = TaovVectors.copyOrZero(baseVelocityWorld);
        baseOmegaWorld = TaovVectors.copyOrZero(baseOmegaWorld);
        bodyToWorld = copy(bodyToWorld);
    }

    public @NotNull Vector3d positionWorld() {
        return bodyToWorld.transformPosition(positionInBody, new Vector3d());
    }

    /**
     * transformDirection ignores translation; if the matrix shrinks the heading to near zero
     * (squared length under 1e-8), +Z is returned instead of normalizing a degenerate vector.
     */
    public @NotNull Vector3d headingWorld() {
        Vector3d worldHeading = bodyToWorld.transformDirection(headingInBody, new Vector3d());
        if (worldHeading.lengthSquared() < 1.0E-8) {
            return new Vector3d(0.0, 0.0, 1.0);
        }
        return worldHeading.normalize();
    }

    /**
     * Lever arm from the base point to the launch point, used for the angular velocity term.
     */
    public @NotNull Vector3d offsetInBody() {
        return new Vector3d(positionInBody).sub(basePositionInBody).add(tossOffsetInBody);
    }

    public @NotNull Vector3d tossPositionInBody() {
        return new Vector3d(positionInBody).add(tossOffsetInBody);
    }

    public @NotNull Vector3d tossPositionWorld() {
        return bodyToWorld.transformPosition(tossPositionInBody(), new Vector3d());
    }

    public @NotNull Vector3d tossVelocityWorld(@NotNull AirWeaponPhysics physics) {
        return tossVelocityWorld(physics, headingInBody);
    }

    /**
     * Launch values come from the physics argument, not from a mount config. Example with an
     * identity matrix: heading (0,0,1), muzzle velocity 2, omega (0,1,0), offset (1,0,0). Local
     * velocity is (0,0,2), and omega × r = (0,0,-1), giving (0,0,1) before any body velocity is
     * added.
     */
    public @NotNull Vector3d tossVelocityWorld(@NotNull AirWeaponPhysics physics, @Nullable Vector3dc directionInBody) {
        AirLaunchEnvelope launch = physics.launchEnvelope();
        Vector3d direction = TaovVectors.normalizeOrDefault(directionInBody, headingInBody);
        // Writes into a new vector so the direction itself is not scaled.
        Vector3d localVelocity = direction.mul(launch.muzzleVelocity(), new Vector3d());
        Vector3d worldVelocity = bodyToWorld.transformDirection(localVelocity, new Vector3d());
        if (launch.addBodyAngularVelocity()) {
            Vector3d radiusWorld = bodyToWorld.transformDirection(offsetInBody(), new Vector3d());
            // Copies omega before the cross product, so the stored angular velocity stays
            // unchanged.
            worldVelocity.add(new Vector3d(baseOmegaWorld).cross(radiusWorld));
        }
        if (launch.addBodyVelocity()) {
            worldVelocity.add(baseVelocityWorld);
        }
        return worldVelocity;
    }

    private static @NotNull Matrix4d copy(@Nullable Matrix4dc value) {
        return value == null ? new Matrix4d() : new Matrix4d(value);
    }
}
