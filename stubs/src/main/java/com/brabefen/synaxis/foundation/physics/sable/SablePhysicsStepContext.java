// Stand-in for Synaxis' SablePhysicsStepContext: a physics step of one Sable sub-level body; forces become impulses on its rigid body.
package com.brabefen.synaxis.foundation.physics.sable;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsForceSink;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SablePhysicsStepContext implements PhysicsStepContext {
    private final SubLevelPhysicsSystem physicsSystem;
    private final ServerSubLevel selfSubLevel;
    private final PhysicsBodyView self;
    private final double timeStep;

    public SablePhysicsStepContext(SubLevelPhysicsSystem physicsSystem, ServerSubLevel selfSubLevel, PhysicsBodyView self, double timeStep) {
        this.physicsSystem = physicsSystem;
        this.selfSubLevel = selfSubLevel;
        this.self = self;
        this.timeStep = timeStep;
    }

    @Override
    public PhysicsBodyView self() {
        return self;
    }

    @Override
    public double timeStep() {
        return timeStep;
    }

    /** NONE when the body has no rigid body (removed). */
    @Override
    public PhysicsForceSink forces() {
        RigidBodyHandle handle = physicsSystem.getPhysicsHandle(selfSubLevel);
        return handle == null ? PhysicsForceSink.NONE : new HandleSink(handle);
    }

    /** A force f over the step is the impulse f * timeStep, given to the handle in the body frame. */
    private final class HandleSink implements PhysicsForceSink {
        private final RigidBodyHandle handle;

        private HandleSink(RigidBodyHandle handle) {
            this.handle = handle;
        }

        private Vector3d local(Vector3dc world) {
            return new Quaterniond(self.orientation()).conjugate().transform(world, new Vector3d());
        }

        @Override
        public void applyWorldForce(Vector3dc forceWorld) {
            applyLocalImpulse(local(forceWorld).mul(timeStep));
        }

        @Override
        public void applyWorldTorque(Vector3dc torqueWorld) {
            applyLocalTorqueImpulse(local(torqueWorld).mul(timeStep));
        }

        @Override
        public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
            Vector3d impulse = local(forceWorld).mul(timeStep);
            handle.applyLinearAndAngularImpulse(impulse, new Vector3d(pointFromCenterLocal).cross(impulse), true);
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
            Vector3d arm = new Vector3d(pointLocal).sub(self.centerOfMassModel());
            handle.applyLinearAndAngularImpulse(impulseLocal, arm.cross(impulseLocal, new Vector3d()), true);
        }
    }
}
