/*
 * Turns forces and torques into impulses on a Sable rigid body handle. World-space vectors are
 * first rotated into the body's local frame, then scaled by the step length. Every path ends in
 * one applyLinearAndAngularImpulse call on the handle.
 */
package com.brabefen.taov.arcade.infrastructure.synaxis;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DirectHandleForceSink implements PhysicsForceSink {
    private final RigidBodyHandle handle;
    private final PhysicsBodyView view;
    private final double timeStep;

    public DirectHandleForceSink(RigidBodyHandle handle, PhysicsBodyView view, double timeStep) {
        this.handle = handle;
        this.view = view;
        this.timeStep = timeStep;
    }

    @Override
    public void applyWorldForce(Vector3dc forceWorld) {
        // Force times step gives impulse: a world force of 10 with a timeStep of 0.05 becomes a
        // local impulse of 0.5.
        applyLocalImpulse(worldToLocal(forceWorld).mul(timeStep));
    }

    @Override
    public void applyWorldTorque(Vector3dc torqueWorld) {
        applyLocalTorqueImpulse(worldToLocal(torqueWorld).mul(timeStep));
    }

    @Override
    public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
        Vector3d impulseLocal = worldToLocal(forceWorld).mul(timeStep);
        // The point is already measured from the centre of mass, so the torque impulse is simply r
        // × J with no offset.
        Vector3d torqueImpulseLocal = new Vector3d(pointFromCenterLocal).cross(impulseLocal);
        handle.applyLinearAndAngularImpulse(impulseLocal, torqueImpulseLocal, true);
    }

    @Override
    public void applyLocalImpulse(Vector3dc impulseLocal) {
        handle.applyLinearAndAngularImpulse(impulseLocal, new Vector3d(), true);
    }

    @Override
    public void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal) {
        handle.applyLinearAndAngularImpulse(new Vector3d(), torqueImpulseLocal, true);
    }

    @Override
    public void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal) {
        // This point is in model space, so the centre of mass is subtracted first to get the lever
        // arm for r × J.
        Vector3d pointFromCenter = new Vector3d(pointLocal).sub(view.centerOfMassModel());
        Vector3d torqueImpulseLocal = pointFromCenter.cross(impulseLocal, new Vector3d());
        handle.applyLinearAndAngularImpulse(impulseLocal, torqueImpulseLocal, true);
    }

    private Vector3d worldToLocal(Vector3dc worldVector) {
        // The conjugate of a unit orientation quaternion is the inverse rotation, which maps world
        // space into body space; the copy keeps the view's quaternion unchanged.
        return new Quaterniond(view.orientation()).conjugate().transform(worldVector, new Vector3d());
    }
}
