// Stand-in for Synaxis' PhysicsForceSink: where a control puts the forces and impulses it wants on its body during one physics step.
package com.brabefen.synaxis.foundation.physics;

import org.joml.Vector3dc;

/** Forces act for the step's time; impulses at once. Local means the body's model frame. */
public interface PhysicsForceSink {
    PhysicsForceSink NONE = new PhysicsForceSink() {
        @Override
        public void applyWorldForce(Vector3dc forceWorld) {
        }

        @Override
        public void applyWorldTorque(Vector3dc torqueWorld) {
        }

        @Override
        public void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal) {
        }

        @Override
        public void applyLocalImpulse(Vector3dc impulseLocal) {
        }

        @Override
        public void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal) {
        }

        @Override
        public void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal) {
        }
    };

    void applyWorldForce(Vector3dc forceWorld);

    void applyWorldTorque(Vector3dc torqueWorld);

    /** The point is measured from the centre of mass, in the local frame. */
    void applyWorldForceAtLocalPoint(Vector3dc forceWorld, Vector3dc pointFromCenterLocal);

    void applyLocalImpulse(Vector3dc impulseLocal);

    void applyLocalTorqueImpulse(Vector3dc torqueImpulseLocal);

    /** The point is a model-space position. */
    void applyLocalImpulseAtLocalPoint(Vector3dc impulseLocal, Vector3dc pointLocal);
}
