// Stand-in for Synaxis' FlapControl: a control surface acting as a flat plate on its body each physics step.
package com.brabefen.synaxis.foundation.physics.control.flap;

import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.PhysicsControl;
import com.brabefen.synaxis.foundation.physics.PhysicsStepContext;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Plate normal n (model frame) turned by the deflection about the hinge axis; the air pushes back
 * along the world normal with F = -area * (v.n)|v.n| at the plate, v being the body's velocity
 * at that point (blocks/s).
 */
public class FlapControl implements PhysicsControl {
    private final Vector3d pointModel;
    private final Vector3d normalModel;
    private final Vector3d hingeModel;
    private final double area;
    private double deflection;

    public FlapControl(Vector3dc pointModel, Vector3dc normalModel, Vector3dc hingeModel, double area) {
        this.pointModel = new Vector3d(pointModel);
        this.normalModel = new Vector3d(normalModel).normalize();
        this.hingeModel = new Vector3d(hingeModel).normalize();
        this.area = area;
    }

    public double deflection() {
        return deflection;
    }

    @Override
    public void tick(PhysicsStepContext context) {
        PhysicsBodyView body = context.self();
        if (body == null || body.isEmpty()) {
            return;
        }
        Vector3d normalLocal = new Quaterniond().rotationAxis(deflection, hingeModel.x, hingeModel.y, hingeModel.z)
            .transform(normalModel, new Vector3d());
        Vector3d normalWorld = body.orientation().transform(normalLocal, new Vector3d());
        Vector3d armLocal = new Vector3d(pointModel).sub(body.centerOfMassModel());
        Vector3d armWorld = body.orientation().transform(armLocal, new Vector3d());
        Vector3d velocity = new Vector3d(body.omega()).cross(armWorld).add(body.velocity());
        double along = velocity.dot(normalWorld);
        Vector3d force = normalWorld.mul(-area * along * Math.abs(along));
        context.forces().applyWorldForceAtLocalPoint(force, armLocal);
    }
}
