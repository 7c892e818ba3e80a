// Stand-in for Shaolib Munitions' GuidedMissileState: the guidance commands a launcher gives one missile in flight.
package com.brabefen.shaolib.munitions.projectile.guided;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class GuidedMissileState extends FuzedShellState {
    /** How far ahead of the missile's projection on the guidance ray it aims. */
    private static final double RAY_LOOKAHEAD = 16.0D;

    private @Nullable Vec3 rayOrigin;
    private @Nullable Vec3 rayDirection;
    private @Nullable Vec3 targetPosition;
    private Vec3 targetDirection = Vec3.ZERO;
    private Vec3 targetVelocity = Vec3.ZERO;
    private float guidanceStrength;
    private boolean armed;
    private boolean detonateRequested;

    public void setGuidanceRay(Vec3 origin, Vec3 direction) {
        this.rayOrigin = origin;
        this.rayDirection = direction;
    }

    public void setTargetDirection(Vec3 direction) {
        this.targetDirection = direction;
    }

    public Vec3 targetDirection() {
        return targetDirection;
    }

    public void setTargetPosition(Vec3 position) {
        this.targetPosition = position;
    }

    public void clearTargetPosition() {
        this.targetPosition = null;
    }

    public Optional<Vec3> targetPosition() {
        return Optional.ofNullable(targetPosition);
    }

    public void setTargetVelocity(Vec3 velocity) {
        this.targetVelocity = velocity;
    }

    public Vec3 targetVelocity() {
        return targetVelocity;
    }

    public void setGuidanceStrength(float strength) {
        this.guidanceStrength = strength;
    }

    public float guidanceStrength() {
        return guidanceStrength;
    }

    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    /** Takes effect only once the missile is armed; later requests are ignored until then. */
    public void requestDetonateIfArmed() {
        if (armed) {
            detonateRequested = true;
        }
    }

    public boolean detonateRequested() {
        return detonateRequested;
    }

    /**
     * Where the missile should head from position: at the target position when set, else along the
     * guidance ray (a point ahead on it), else along the target direction; empty without guidance.
     */
    public Optional<Vec3> desiredDirection(Vec3 position) {
        Vec3 wanted = null;
        if (targetPosition != null) {
            wanted = targetPosition.subtract(position);
        } else if (rayOrigin != null && rayDirection != null && rayDirection.lengthSqr() > 1.0E-12D) {
            Vec3 axis = rayDirection.normalize();
            double along = position.subtract(rayOrigin).dot(axis) + RAY_LOOKAHEAD;
            wanted = rayOrigin.add(axis.scale(along)).subtract(position);
        } else if (targetDirection.lengthSqr() > 1.0E-12D) {
            wanted = targetDirection;
        }
        return wanted == null || wanted.lengthSqr() < 1.0E-12D ? Optional.empty() : Optional.of(wanted.normalize());
    }
}
