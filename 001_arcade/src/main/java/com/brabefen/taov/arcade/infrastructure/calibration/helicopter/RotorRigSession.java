/*
 * Builds and drives a two-body rotor test rig inside a Sable physics sub-level: a fuselage box and
 * a blade box joined at the hub by a rotary constraint about local +Y, with contacts between the
 * two turned off. create places both bodies, attaches the joint and registers the session with
 * HelicopterWindTunnelSubstepDispatcher. Each onPhysicsSubstep call offsets gravity, computes a
 * proportional motor torque from the measured rotor speed, applies per-station flap aerodynamics
 * from CompactFlapAeroModel to the blade, then applies the motor torque and optional fuselage yaw
 * damping. onPostPhysicsSubstep passes refreshed state to an optional trace sink, and getters
 * expose poses, rates, angular momentum and the last and cumulative aero loads. An invalid handle,
 * a pose-refresh exception or a diagnostic overflow records the first failure reason, closes the
 * session and deregisters it.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import com.brabefen.taov.arcade.infrastructure.calibration.aerodynamics.CompactFlapAeroModel;
import com.brabefen.taov.arcade.infrastructure.sable.mass.SableInertiaOverrideSupport;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix3dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RotorRigSession implements AutoCloseable {
    /**
     * Shared spin axis in both body frames; it is also the tilt reference for flap normals and the
     * axis along which rotor speed and motor torque are measured.
     */
    private static final Vector3d ROTOR_AXIS = new Vector3d(0.0, 1.0, 0.0);
    /**
     * Blade-local normal of an untilted flap, before the flap angle and tilt rotations in
     * flapNormalWorld.
     */
    private static final Vector3d FLAP_BASE_NORMAL = new Vector3d(0.0, 1.0, 0.0);
    /**
     * Used both as a squared-length threshold and as the floor for half extents, masses and
     * inertias, so later divisions and normalizations never see zero.
     */
    private static final double EPSILON = 1e-12;
    /**
     * Per-component magnitude above which aero diagnostics count as overflow and invalidate the
     * session.
     */
    private static final double DIAGNOSTIC_MAGNITUDE_LIMIT = 1.0e9;

    private final ServerSubLevelContainer container;
    private final SubLevelPhysicsSystem physicsSystem;
    private final RotorRigSpec spec;
    private final Vector3d hub;
    private final Vector3d gravity;

    private final BoxPhysicsObject fuselage;
    private final RigidBodyHandle fuselageHandle;
    private final BoxPhysicsObject bladeBody;
    private final RigidBodyHandle bladeHandle;

    private final Vector3d fuselageHalfExtents;
    private final Vector3d bladeHalfExtents;
    private final PhysicsConstraintHandle rotorJoint;
    /**
     * Blade moment of inertia about ROTOR_AXIS, taken once from the spec tensor; it scales the
     * motor gain so the same gain gives the same angular acceleration for any blade inertia.
     */
    private final double bladeAxisInertia;
    /**
     * The four last* aero fields are zeroed at the start of every applyAeroForces call and summed
     * over the stations applied in that substep.
     */
    private final Vector3d lastAeroForceWorld = new Vector3d();
    private final Vector3d lastAeroTorqueWorld = new Vector3d();
    private final Vector3d lastAeroTorqueAboutFuselageWorld = new Vector3d();
    private final Vector3d lastAeroTorqueAboutRigWorld = new Vector3d();
    /**
     * Zeroed at the start of each substep, so it stays zero when a substep stops before the motor
     * torque is computed.
     */
    private final Vector3d lastMotorTorqueWorld = new Vector3d();
    /**
     * Running sums of force times timeStep and torque times timeStep; they never reset for the
     * life of the session.
     */
    private final Vector3d cumulativeAeroImpulseWorld = new Vector3d();
    private final Vector3d cumulativeAeroTorqueImpulseWorld = new Vector3d();
    /**
     * Read once per substep into a local, so setAeroSpec between substeps takes effect on the next
     * substep.
     */
    private RotorAeroSpec aeroSpec;
    private SubstepTraceSink substepTraceSink;

    private double yawDamping;
    private boolean closed;
    /**
     * A blank string means valid; markInvalid keeps only the first non-blank reason.
     */
    private String invalidReason = "";
    private int physicsSubsteps;
    private double physicsTime;
    private int lastAeroApplications;
    private int totalAeroApplications;

    private RotorRigSession(
            ServerSubLevelContainer container,
            SubLevelPhysicsSystem physicsSystem,
            RotorRigSpec spec,
            Vector3dc hub,
            Vector3dc gravity,
            BoxPhysicsObject fuselage,
            RigidBodyHandle fuselageHandle,
            BoxPhysicsObject bladeBody,
            RigidBodyHandle bladeHandle,
            Vector3dc fuselageHalfExtents,
            Vector3dc bladeHalfExtents,
            PhysicsConstraintHandle rotorJoint,
            double bladeAxisInertia
    ) {
        this.container = container;
        this.physicsSystem = physicsSystem;
        this.spec = spec;
        // Vector arguments are copied, so later edits by the caller do not move the hub or change
        // gravity.
        this.hub = new Vector3d(hub);
        this.gravity = new Vector3d(gravity);
        this.fuselage = fuselage;
        this.fuselageHandle = fuselageHandle;
        this.bladeBody = bladeBody;
        this.bladeHandle = bladeHandle;
        this.fuselageHalfExtents = new Vector3d(fuselageHalfExtents);
        this.bladeHalfExtents = new Vector3d(bladeHalfExtents);
        this.rotorJoint = rotorJoint;
        this.bladeAxisInertia = bladeAxisInertia;
        this.aeroSpec = spec.aeroSpec();
    }

    /**
     * Both boxes start with identity orientation: the fuselage is centred on the hub and the blade
     * on hub plus bladeCenterOfMassOffset. Because the joint anchors are chosen so they coincide
     * in world space at creation, the rotary joint starts unstrained. If the handles or the joint
     * cannot be made, any bodies already added are removed before the exception is thrown.
     */
    public static RotorRigSession create(ServerLevel level, Vector3dc hub, RotorRigSpec spec) {
        var container = SubLevelContainer.getContainer(level);
        if (container == null) throw new IllegalStateException("Sable sub-level container is not available");
        var physicsSystem = container.physicsSystem();
        // Null or degenerate extents become a 0.05 cube or are floored at EPSILON, so the box
        // constructor always receives positive sizes.
        var fuselageHalfExtents = positiveHalfExtents(spec.fuselageHalfExtents());
        var bladeHalfExtents = positiveHalfExtents(spec.bladeMarkerHalfExtents());

        var fuselageCenter = new Vector3d(hub);
        var bladeCenterOfMassOffset = vectorOrZero(spec.bladeCenterOfMassOffset());
        var bladeCenter = new Vector3d(fuselageCenter).add(bladeCenterOfMassOffset);

        var fuselage = addBox(level, physicsSystem, fuselageCenter, new Quaterniond(), fuselageHalfExtents, spec.fuselageMass(), spec.fuselageInertiaTensor());
        var bladeBody = addBox(level, physicsSystem, bladeCenter, new Quaterniond(), bladeHalfExtents, spec.bladeMass(), spec.bladeInertiaTensor());
        var fuselageHandle = RigidBodyHandle.of(level, fuselage);
        var bladeHandle = RigidBodyHandle.of(level, bladeBody);
        if (fuselageHandle == null || bladeHandle == null) {
            removeIfActive(physicsSystem, bladeBody);
            removeIfActive(physicsSystem, fuselage);
            throw new IllegalStateException("failed to create rigid body handles");
        }

        // Anchors: fuselage-local COM offset plus flap-plane offset, and blade-local flap-plane
        // offset. With the blade centre at hub plus COM offset, both anchors land on the same
        // world point.
        var rotorJoint = physicsSystem.getPipeline().addConstraint(
                fuselage,
                bladeBody,
                new RotaryConstraintConfiguration(
                        bladeHubOffsetBaseLocal(spec),
                        bladeHubOffsetBladeLocal(spec),
                        ROTOR_AXIS,
                        ROTOR_AXIS
                )
        );
        if (rotorJoint == null || !rotorJoint.isValid()) {
            removeIfActive(physicsSystem, bladeBody);
            removeIfActive(physicsSystem, fuselage);
            throw new IllegalStateException("failed to create rotor joint");
        }
        // The two boxes sit close together around the hub, so contacts between the jointed pair
        // are disabled.
        rotorJoint.setContactsEnabled(false);

        var session = new RotorRigSession(
                container,
                physicsSystem,
                spec,
                fuselageCenter,
                DimensionPhysicsData.getGravity(level, fuselageCenter),
                fuselage,
                fuselageHandle,
                bladeBody,
                bladeHandle,
                fuselageHalfExtents,
                bladeHalfExtents,
                rotorJoint,
                inertiaAlong(spec.bladeInertiaTensor(), ROTOR_AXIS)
        );
        // Registration happens only after every body and the joint exist, so the dispatcher never
        // sees a half-built session.
        HelicopterWindTunnelSubstepDispatcher.add(session);
        return session;
    }

    public void tickZeroGravity() {
        tick();
    }

    public void tick() {
        container.tick();
    }

    SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    /**
     * Order matters. The motor impulse is computed before aero forces change the blade, so it
     * reacts to the speed measured at the start of the substep, but it is applied only after aero
     * succeeds. If applyAeroForces invalidates the session, no motor torque or damping is applied
     * and the substep and time counters do not advance.
     */
    void onPhysicsSubstep(double timeStep) {
        if (closed) {
            return;
        }
        if (!handlesValid()) {
            markInvalid("invalid handles before physics substep: " + handleState());
            HelicopterWindTunnelSubstepDispatcher.remove(this);
            return;
        }
        // A failed refresh has already marked the session invalid, unless it was closed, so this
        // simply stops.
        if (!refreshPoses()) {
            return;
        }

        compensateGravity(timeStep);
        lastMotorTorqueWorld.zero();
        var motorTorqueImpulseLocal = motorTorqueImpulseLocal(timeStep);
        applyAeroForces(timeStep);
        if (closed) {
            return;
        }
        bladeHandle.applyTorqueImpulse(motorTorqueImpulseLocal);
        applyYawDamping(timeStep);
        physicsSubsteps++;
        physicsTime += timeStep;
    }

    /**
     * Runs only while a sink is set; the sink sees poses refreshed after the engine's step,
     * together with the last* values from the matching onPhysicsSubstep.
     */
    void onPostPhysicsSubstep(double timeStep) {
        if (closed || substepTraceSink == null) {
            return;
        }
        if (!handlesValid()) {
            markInvalid("invalid handles before post physics trace: " + handleState());
            HelicopterWindTunnelSubstepDispatcher.remove(this);
            return;
        }
        if (!refreshPoses()) {
            return;
        }
        substepTraceSink.record(this, timeStep);
    }

    /**
     * Public accessors that read orientation call this first; once the session is closed or
     * invalid, they throw with the stored reason, or with an empty message after a plain close.
     */
    public void updatePoses() {
        if (!refreshPoses()) {
            throw new IllegalStateException(invalidReason);
        }
    }

    /**
     * Raw world-frame value straight from the handle; it neither refreshes poses nor checks
     * validity.
     */
    public Vector3d fuselageOmega() {
        return fuselageHandle.getAngularVelocity(new Vector3d());
    }

    /**
     * Rotates the world angular velocity by the inverse of the fuselage orientation, giving roll,
     * yaw and pitch rates in fuselage axes.
     */
    public Vector3d fuselageOmegaLocal() {
        updatePoses();
        var worldToBase = new Quaterniond(fuselage.getPose().orientation()).normalize().conjugate();
        return worldToBase.transform(fuselageHandle.getAngularVelocity(new Vector3d()), new Vector3d());
    }

    public Vector3d bladeOmega() {
        return bladeHandle.getAngularVelocity(new Vector3d());
    }

    /**
     * Blade spin relative to the fuselage about the fuselage's +Y axis, in radians per second; see
     * measureRotorSpeed.
     */
    public double rotorSpeed() {
        updatePoses();
        return measureRotorSpeed();
    }

    public int physicsSubsteps() {
        return physicsSubsteps;
    }

    public double physicsTime() {
        return physicsTime;
    }

    public boolean isInvalid() {
        return !invalidReason.isBlank();
    }

    public String invalidReason() {
        return invalidReason;
    }

    /**
     * Getters for vector state return copies, so callers cannot change the session's accumulators.
     */
    public Vector3d lastAeroForceWorld() {
        return new Vector3d(lastAeroForceWorld);
    }

    public Vector3d lastAeroTorqueWorld() {
        return new Vector3d(lastAeroTorqueWorld);
    }

    public Vector3d lastAeroTorqueAboutFuselageWorld() {
        return new Vector3d(lastAeroTorqueAboutFuselageWorld);
    }

    public Vector3d lastAeroTorqueAboutRigWorld() {
        return new Vector3d(lastAeroTorqueAboutRigWorld);
    }

    public Vector3d lastMotorTorqueWorld() {
        return new Vector3d(lastMotorTorqueWorld);
    }

    public Vector3d cumulativeAeroImpulseWorld() {
        return new Vector3d(cumulativeAeroImpulseWorld);
    }

    public Vector3d cumulativeAeroTorqueImpulseWorld() {
        return new Vector3d(cumulativeAeroTorqueImpulseWorld);
    }

    public int lastAeroApplications() {
        return lastAeroApplications;
    }

    public int totalAeroApplications() {
        return totalAeroApplications;
    }

    public void setAeroSpec(RotorAeroSpec aeroSpec) {
        // A null spec is replaced by RotorAeroSpec.disabled() so that the per-substep read stays
        // non-null.
        this.aeroSpec = aeroSpec == null ? RotorAeroSpec.disabled() : aeroSpec;
    }

    public void setSubstepTraceSink(SubstepTraceSink substepTraceSink) {
        this.substepTraceSink = substepTraceSink;
    }

    public void setYawDamping(double yawDamping) {
        // Non-finite input becomes 0 and negative input is clamped to 0. For example, -3 gives 0
        // and NaN gives 0, which turns damping off.
        this.yawDamping = Double.isFinite(yawDamping) ? Math.max(0.0, yawDamping) : 0.0;
    }

    /**
     * Reads the pose as last refreshed, without calling updatePoses.
     */
    public Vector3d fuselagePosition() {
        return new Vector3d(fuselage.getPose().position());
    }

    public Vector3d bladeBodyPosition() {
        return new Vector3d(bladeBody.getPose().position());
    }

    public BodyPoseSnapshot bodyPoseSnapshot() {
        updatePoses();
        return new BodyPoseSnapshot(
                new Vector3d(fuselage.getPose().position()),
                new Quaterniond(fuselage.getPose().orientation()),
                new Vector3d(bladeBody.getPose().position()),
                new Quaterniond(bladeBody.getPose().orientation()),
                new Vector3d(fuselageHalfExtents),
                new Vector3d(bladeHalfExtents)
        );
    }

    /**
     * Uses the spec tensors rather than engine values; each body's momentum is R·I·Rᵀ·ω in world
     * axes, and total is their vector sum.
     */
    public AngularMomentumSnapshot angularMomentumSnapshot() {
        updatePoses();
        var fuselageL = angularMomentumWorld(fuselage.getPose().orientation(), spec.fuselageInertiaTensor(), fuselageHandle.getAngularVelocity(new Vector3d()));
        var bladeL = angularMomentumWorld(bladeBody.getPose().orientation(), spec.bladeInertiaTensor(), bladeHandle.getAngularVelocity(new Vector3d()));
        return new AngularMomentumSnapshot(fuselageL, bladeL, new Vector3d(fuselageL).add(bladeL));
    }

    /**
     * Stations are sorted by index. Each tip is the blade-local flap point rotated into world axes
     * but not translated, so it stays relative to the blade centre. The cached blade pose is used
     * without a refresh.
     */
    public List<RotorStationSnapshot> stationSnapshots() {
        return spec.blades().stream()
                .sorted(Comparator.comparingInt(RotorRigSpec.BladeConvention::index))
                .map(station -> {
                    var relativeTip = bladeFlapPointLocal(station);
                    bladeBody.getPose().orientation().transform(relativeTip);
                    return new RotorStationSnapshot(station.index(), relativeTip);
                })
                .toList();
    }

    @Override
    public void close() {
        // Set first so any substep hook that is still dispatched returns at once. The joint is
        // then removed before the bodies it connects.
        closed = true;
        HelicopterWindTunnelSubstepDispatcher.remove(this);
        if (rotorJoint.isValid()) rotorJoint.remove();
        removeIfActive(physicsSystem, bladeBody);
        removeIfActive(physicsSystem, fuselage);
    }

    /**
     * Only the first reason is kept; a null or blank reason gets a generic text. This also closes
     * the session, but removing it from the dispatcher is left to the caller, as every call site
     * here does.
     */
    void markInvalid(String reason) {
        if (invalidReason.isBlank()) {
            invalidReason = reason == null || reason.isBlank() ? "unknown wind tunnel session failure" : reason;
        }
        closed = true;
    }

    /**
     * Returns false without any side effect when already closed. Otherwise an invalid handle or an
     * exception from updatePose converts into markInvalid plus deregistration rather than
     * propagating.
     */
    private boolean refreshPoses() {
        if (closed) {
            return false;
        }
        if (!handlesValid()) {
            markInvalid("invalid handles during pose refresh: " + handleState());
            HelicopterWindTunnelSubstepDispatcher.remove(this);
            return false;
        }
        try {
            fuselage.updatePose();
            bladeBody.updatePose();
            return true;
        } catch (RuntimeException exception) {
            markInvalid(exception.getClass().getSimpleName() + ": " + exception.getMessage());
            HelicopterWindTunnelSubstepDispatcher.remove(this);
            return false;
        }
    }

    private boolean handlesValid() {
        return fuselage.isActive()
                && bladeBody.isActive()
                && fuselageHandle.isValid()
                && bladeHandle.isValid();
    }

    /**
     * Diagnostic text for failure reasons, with validity flags, counters and the most recent force
     * and torque vectors.
     */
    private String handleState() {
        return "fuselageActive=%s bladeActive=%s fuselageHandleValid=%s bladeHandleValid=%s substeps=%d time=%.6f lastAeroForce=%s lastAeroTorque=%s lastMotorTorque=%s".formatted(
                fuselage.isActive(),
                bladeBody.isActive(),
                fuselageHandle.isValid(),
                bladeHandle.isValid(),
                physicsSubsteps,
                physicsTime,
                formatVector(lastAeroForceWorld),
                formatVector(lastAeroTorqueWorld),
                formatVector(lastMotorTorqueWorld)
        );
    }

    /**
     * P controller: torque = bladeAxisInertia · motorOmegaP · (target − measured) about fuselage
     * +Y. For example, inertia 2, gain 3, target 10 and measured 8 give an error of 2 and a torque
     * of 12. The torque is then rotated to world axes, recorded, rotated into blade axes and
     * multiplied by timeStep, because the blade handle takes a blade-local torque impulse.
     */
    private Vector3d motorTorqueImpulseLocal(double timeStep) {
        var error = spec.targetRotorSpeed() - measureRotorSpeed();
        var torque = bladeAxisInertia * spec.motorOmegaP() * error;
        var torqueBaseLocal = new Vector3d(ROTOR_AXIS).mul(torque);
        var baseToWorld = new Quaterniond(fuselage.getPose().orientation()).normalize();
        var torqueWorld = baseToWorld.transform(torqueBaseLocal, new Vector3d());
        lastMotorTorqueWorld.set(torqueWorld);

        var worldToBlade = new Quaterniond(bladeBody.getPose().orientation()).normalize().conjugate();
        return worldToBlade.transform(torqueWorld, new Vector3d()).mul(timeStep);
    }

    /**
     * Subtracting the fuselage rate removes rig rotation, so only spin relative to the joint
     * counts. Both rates are expressed in fuselage axes before taking the +Y component. For
     * example, blade (0,12,0) and fuselage (0,2,0) give 10.
     */
    private double measureRotorSpeed() {
        var worldToBase = new Quaterniond(fuselage.getPose().orientation()).normalize().conjugate();
        var bladeOmegaBaseLocal = worldToBase.transform(bladeHandle.getAngularVelocity(new Vector3d()), new Vector3d());
        var fuselageOmegaBaseLocal = worldToBase.transform(fuselageHandle.getAngularVelocity(new Vector3d()), new Vector3d());
        return bladeOmegaBaseLocal.sub(fuselageOmegaBaseLocal).dot(ROTOR_AXIS);
    }

    private void applyAeroForces(double timeStep) {
        lastAeroForceWorld.zero();
        lastAeroTorqueWorld.zero();
        lastAeroTorqueAboutFuselageWorld.zero();
        lastAeroTorqueAboutRigWorld.zero();
        lastAeroApplications = 0;
        // An inactive or missing spec still leaves the last* fields zeroed and the application
        // count at 0 for this substep.
        var aero = aeroSpec;
        if (aero == null || !aero.active()) {
            return;
        }

        var baseToWorld = new Quaterniond(fuselage.getPose().orientation()).normalize();
        var worldToBase = new Quaterniond(baseToWorld).conjugate();
        var bladeToWorld = new Quaterniond(bladeBody.getPose().orientation()).normalize();
        var worldToBlade = new Quaterniond(bladeToWorld).conjugate();
        var bladeOmegaWorld = bladeHandle.getAngularVelocity(new Vector3d());
        var bladeVelocityWorld = bladeHandle.getLinearVelocity(new Vector3d());
        var fuselageVelocityWorld = fuselageHandle.getLinearVelocity(new Vector3d());
        // Velocities are taken relative to the fuselage, so rig drift adds no airflow; the imposed
        // airflow comes only from fakeVelocityWorld.
        var bladeVelocityRelativeToFuselageWorld = new Vector3d(bladeVelocityWorld).sub(fuselageVelocityWorld);
        // When fakeVelocityLocal is set, the configured vector is read in fuselage axes and
        // rotated to world, so the airflow follows rig attitude.
        var fakeVelocityWorld = aero.fakeVelocityLocal()
                ? baseToWorld.transform(new Vector3d(aero.fakeVelocityWorld()))
                : new Vector3d(aero.fakeVelocityWorld());
        var bladeCenterWorld = new Vector3d(bladeBody.getPose().position());
        var fuselageCenterWorld = new Vector3d(fuselage.getPose().position());
        var rigCenterWorld = rigCenterOfMassWorld(fuselageCenterWorld, bladeCenterWorld, spec);

        // Iterates in spec order; the index is used only for diagnostics here.
        for (var station : spec.blades()) {
            var angleAxisLocal = normalizedOr(station.radial(), 0.0, 0.0, 1.0);
            var pointLocal = bladeFlapPointLocal(station);
            var radiusWorld = bladeToWorld.transform(pointLocal, new Vector3d());
            var pointWorld = new Vector3d(bladeCenterWorld).add(radiusWorld);
            var radiusBaseLocal = worldToBase.transform(radiusWorld, new Vector3d());
            // The azimuth for cyclic pitch is measured in fuselage axes, so cyclic input stays
            // fixed to the rig while the blade turns.
            var flapAngleDegrees = stationFlapAngleDegrees(aero, radiusBaseLocal);
            var normalWorld = flapNormalWorld(bladeToWorld, angleAxisLocal, aero, flapAngleDegrees);
            // A degenerate normal skips the station without counting it.
            if (normalWorld.lengthSquared() < EPSILON) {
                continue;
            }
            normalWorld.normalize();

            // Flap airspeed is the imposed airflow, plus the blade's velocity relative to the
            // fuselage, plus the blade's absolute angular velocity crossed with the radius.
            var velocityAtFlap = new Vector3d(fakeVelocityWorld)
                    .add(bladeVelocityRelativeToFuselageWorld)
                    .add(new Vector3d(bladeOmegaWorld).cross(radiusWorld));
            var flapAero = CompactFlapAeroModel.evaluate(normalWorld, velocityAtFlap, aero.lift(), aero.drag(), aero.legacyAerodynamics());
            var combinedForce = new Vector3d(flapAero.force());
            // Stations whose projected velocity is nearly zero are skipped after evaluation, so
            // they contribute neither impulse nor diagnostics.
            if (flapAero.projectedVelocity().lengthSquared() < EPSILON) {
                continue;
            }
            // Torque about the blade centre, about the fuselage centre and about the combined mass
            // centre differ only in the lever arm; only the first is used for the cumulative
            // torque impulse.
            var torqueWorld = new Vector3d(radiusWorld).cross(combinedForce, new Vector3d());
            var torqueAboutFuselageWorld = new Vector3d(pointWorld).sub(fuselageCenterWorld).cross(combinedForce);
            var torqueAboutRigWorld = new Vector3d(pointWorld).sub(rigCenterWorld).cross(combinedForce);
            // Any non-finite value, or any component beyond 1e9, invalidates the session before
            // the impulse is applied. Stations already applied in this substep keep their effect.
            if (!isDiagnosticFinite(velocityAtFlap)
                    || !isDiagnosticFinite(combinedForce)
                    || !isDiagnosticFinite(torqueWorld)
                    || !isDiagnosticFinite(bladeOmegaWorld)) {
                markInvalid("aero diagnostic overflow station=%d substeps=%d time=%.6f velocityAtFlap=%s force=%s torque=%s bladeOmega=%s fuselageVelocity=%s bladeVelocity=%s".formatted(
                        station.index(),
                        physicsSubsteps,
                        physicsTime,
                        formatVector(velocityAtFlap),
                        formatVector(combinedForce),
                        formatVector(torqueWorld),
                        formatVector(bladeOmegaWorld),
                        formatVector(fuselageVelocityWorld),
                        formatVector(bladeVelocityWorld)
                ));
                HelicopterWindTunnelSubstepDispatcher.remove(this);
                return;
            }

            // The force is converted to a blade-local impulse, and its angular part uses the
            // blade-local flap point. This matches the world-frame torqueWorld times timeStep,
            // because radiusWorld is the rotated pointLocal.
            var impulseLocal = worldToBlade.transform(combinedForce, new Vector3d()).mul(timeStep);
            var torqueImpulseLocal = new Vector3d(pointLocal).cross(impulseLocal, new Vector3d());
            bladeHandle.applyLinearAndAngularImpulse(impulseLocal, torqueImpulseLocal, true);

            lastAeroForceWorld.add(combinedForce);
            lastAeroTorqueWorld.add(torqueWorld);
            lastAeroTorqueAboutFuselageWorld.add(torqueAboutFuselageWorld);
            lastAeroTorqueAboutRigWorld.add(torqueAboutRigWorld);
            cumulativeAeroImpulseWorld.fma(timeStep, combinedForce);
            cumulativeAeroTorqueImpulseWorld.fma(timeStep, torqueWorld);
            lastAeroApplications++;
            totalAeroApplications++;
        }
    }

    /**
     * A mass-weighted mean of the two centres. For example, masses 9 and 1 with centres (0,0,0)
     * and (0,1,0) give (0,0.1,0). A non-finite or near-zero total mass falls back to the fuselage
     * centre.
     */
    private static Vector3d rigCenterOfMassWorld(Vector3dc fuselageCenterWorld, Vector3dc bladeCenterWorld, RotorRigSpec spec) {
        var totalMass = spec.fuselageMass() + spec.bladeMass();
        if (!Double.isFinite(totalMass) || totalMass <= EPSILON) {
            return new Vector3d(fuselageCenterWorld);
        }
        return new Vector3d(fuselageCenterWorld).mul(spec.fuselageMass() / totalMass)
                .fma(spec.bladeMass() / totalMass, bladeCenterWorld);
    }

    /**
     * Flap-plane offset plus the unit radial direction scaled by bladeRadius. For example, offset
     * (0,0.1,0), radial (2,0,0) and radius 3 give (3,0.1,0). A null or zero radial falls back to
     * +Z.
     */
    private Vector3d bladeFlapPointLocal(RotorRigSpec.BladeConvention station) {
        var point = vectorOrZero(spec.bladeFlapPlaneOffset());
        var radial = normalizedOr(station.radial(), 0.0, 0.0, 1.0);
        return point.add(radial.mul(spec.bladeRadius()));
    }

    private static Vector3d bladeHubOffsetBaseLocal(RotorRigSpec spec) {
        return vectorOrZero(spec.bladeCenterOfMassOffset()).add(vectorOrZero(spec.bladeFlapPlaneOffset()));
    }

    private static Vector3d bladeHubOffsetBladeLocal(RotorRigSpec spec) {
        return vectorOrZero(spec.bladeFlapPlaneOffset());
    }

    /**
     * Azimuth is atan2(x, z), so +Z is 0 and +X is 90°. For example, with phase 0, pitch cyclic 5,
     * roll cyclic 3 and collective 10: a station at +Z gets 10 − 5 = 5°, and a station at +X gets
     * 10 − 3 = 7°.
     */
    private static double stationFlapAngleDegrees(RotorAeroSpec aero, Vector3dc radiusBaseLocal) {
        var azimuth = Math.atan2(radiusBaseLocal.x(), radiusBaseLocal.z());
        var phase = Math.toRadians(wrapDegrees(aero.cyclicPhaseDegrees()));
        var cyclic = -aero.pitchCyclicDegrees() * Math.cos(azimuth + phase)
                - aero.rollCyclicDegrees() * Math.sin(azimuth + phase);
        return aero.flapAngleDegrees() + cyclic;
    }

    /**
     * The base normal +Y is first rotated about the radial by the flap angle plus offset, then
     * about Y×radial by the tilt. If the radial is parallel to Y, the tilt axis falls back to +X.
     * The result is rotated into world axes and left unnormalized.
     */
    private static Vector3d flapNormalWorld(Quaterniond bladeToWorld, Vector3dc angleAxisLocal, RotorAeroSpec aero, double flapAngleDegrees) {
        var normalLocal = new Vector3d(FLAP_BASE_NORMAL);
        var axisLocal = normalizedOr(angleAxisLocal, 0.0, 0.0, 1.0);
        var tiltAxisLocal = new Vector3d(ROTOR_AXIS).cross(axisLocal);
        if (tiltAxisLocal.lengthSquared() < EPSILON) {
            tiltAxisLocal.set(1.0, 0.0, 0.0);
        } else {
            tiltAxisLocal.normalize();
        }
        var angleRadians = Math.toRadians(wrapDegrees(flapAngleDegrees + aero.flapOffsetDegrees()));
        var tiltRadians = Math.toRadians(wrapDegrees(aero.flapTiltDegrees()));
        normalLocal.rotateAxis(angleRadians, axisLocal.x(), axisLocal.y(), axisLocal.z());
        normalLocal.rotateAxis(tiltRadians, tiltAxisLocal.x(), tiltAxisLocal.y(), tiltAxisLocal.z());
        return bladeToWorld.transform(normalLocal, new Vector3d());
    }

    /**
     * Adds −gravity·timeStep to both bodies, offsetting one substep of the level's gravity. For
     * example, gravity (0,−9.81,0) and timeStep 0.05 add (0,0.4905,0). Angular velocity is left
     * unchanged.
     */
    private void compensateGravity(double timeStep) {
        var deltaV = new Vector3d(gravity).mul(-timeStep);
        fuselageHandle.addLinearAndAngularVelocity(deltaV, new Vector3d());
        bladeHandle.addLinearAndAngularVelocity(deltaV, new Vector3d());
    }

    /**
     * Yaw torque = −yawDamping · yaw rate in fuselage axes. For example, damping 4, rate 0.5 and
     * timeStep 0.05 give an impulse of −0.1 on local Y. The vector is built in fuselage axes,
     * matching the blade-local convention used for the motor impulse.
     */
    private void applyYawDamping(double timeStep) {
        if (yawDamping <= EPSILON) {
            return;
        }
        var worldToBase = new Quaterniond(fuselage.getPose().orientation()).normalize().conjugate();
        var omegaLocal = worldToBase.transform(fuselageHandle.getAngularVelocity(new Vector3d()), new Vector3d());
        var torqueLocalY = -yawDamping * omegaLocal.y;
        fuselageHandle.applyTorqueImpulse(new Vector3d(0.0, torqueLocalY * timeStep, 0.0));
    }

    /**
     * Always returns a fresh unit vector. Null or near-zero input uses the given fallback, which
     * is normalized too.
     */
    private static Vector3d normalizedOr(Vector3dc value, double x, double y, double z) {
        var copy = value == null ? new Vector3d(x, y, z) : new Vector3d(value);
        if (copy.lengthSquared() < EPSILON) {
            copy.set(x, y, z);
        }
        return copy.normalize();
    }

    private static Vector3d vectorOrZero(Vector3dc value) {
        return value == null ? new Vector3d() : new Vector3d(value);
    }

    private static boolean isDiagnosticFinite(Vector3dc value) {
        return value != null
                && Double.isFinite(value.x())
                && Double.isFinite(value.y())
                && Double.isFinite(value.z())
                && Math.abs(value.x()) <= DIAGNOSTIC_MAGNITUDE_LIMIT
                && Math.abs(value.y()) <= DIAGNOSTIC_MAGNITUDE_LIMIT
                && Math.abs(value.z()) <= DIAGNOSTIC_MAGNITUDE_LIMIT;
    }

    private static String formatVector(Vector3dc value) {
        if (value == null) {
            return "(null)";
        }
        return "(%.6f,%.6f,%.6f)".formatted(value.x(), value.y(), value.z());
    }

    /**
     * Null gives a 0.05 cube. Other values take their absolute value and are floored at EPSILON.
     * For example, (−0.2,0,0.3) gives (0.2,1e−12,0.3).
     */
    private static Vector3d positiveHalfExtents(Vector3dc halfExtents) {
        var value = halfExtents == null ? new Vector3d(0.05, 0.05, 0.05) : new Vector3d(halfExtents);
        value.x = Math.max(EPSILON, Math.abs(value.x));
        value.y = Math.max(EPSILON, Math.abs(value.y));
        value.z = Math.max(EPSILON, Math.abs(value.z));
        return value;
    }

    /**
     * Maps to (−180,180], and non-finite input maps to 0. For example, 190 gives −170, −190 gives
     * 170, and both 540 and −540 give 180.
     */
    private static double wrapDegrees(double degrees) {
        if (!Double.isFinite(degrees)) {
            return 0.0;
        }
        var wrapped = degrees % 360.0;
        if (wrapped <= -180.0) {
            return wrapped + 360.0;
        }
        if (wrapped > 180.0) {
            return wrapped - 360.0;
        }
        return wrapped;
    }

    /**
     * Inverts solid-box inertia, where Ix = m(b²+c²)/3, to get each squared half extent, for
     * example a² = 3(Iy+Iz−Ix)/(2m). For example, m = 3 and I = (2,2,2) give half extents of 1.
     * Each axis is raised to the minimum, and an invalid mass or inertia returns the minimum
     * alone.
     */
    private static Vector3d equivalentBoxHalfExtents(double mass, Vector3dc inertiaDiagonal, Vector3dc minimumHalfExtents) {
        var minimum = minimumHalfExtents == null
                ? new Vector3d(0.05, 0.05, 0.05)
                : new Vector3d(minimumHalfExtents);
        minimum.x = Math.max(EPSILON, Math.abs(minimum.x));
        minimum.y = Math.max(EPSILON, Math.abs(minimum.y));
        minimum.z = Math.max(EPSILON, Math.abs(minimum.z));
        if (!Double.isFinite(mass) || mass <= EPSILON || inertiaDiagonal == null) {
            return minimum;
        }

        var ix = inertiaDiagonal.x();
        var iy = inertiaDiagonal.y();
        var iz = inertiaDiagonal.z();
        if (!Double.isFinite(ix) || !Double.isFinite(iy) || !Double.isFinite(iz)
                || ix <= EPSILON || iy <= EPSILON || iz <= EPSILON) {
            return minimum;
        }

        var x2 = 3.0 * (iy + iz - ix) / (2.0 * mass);
        var y2 = 3.0 * (ix + iz - iy) / (2.0 * mass);
        var z2 = 3.0 * (ix + iy - iz) / (2.0 * mass);
        return new Vector3d(
                Math.sqrt(Math.max(minimum.x * minimum.x, x2)),
                Math.sqrt(Math.max(minimum.y * minimum.y, y2)),
                Math.sqrt(Math.max(minimum.z * minimum.z, z2))
        );
    }

    /**
     * Returns aᵀ·I·a for the normalized axis. For example, a diagonal (1,2,3) along Y gives 2. A
     * null or zero input, or a non-positive or non-finite result, becomes EPSILON, so the motor
     * gain never multiplies by zero or NaN.
     */
    private static double inertiaAlong(Matrix3dc inertiaTensor, Vector3dc axisLocal) {
        if (inertiaTensor == null || axisLocal == null) {
            return EPSILON;
        }

        var axis = new Vector3d(axisLocal);
        if (axis.lengthSquared() < EPSILON) {
            return EPSILON;
        }
        axis.normalize();

        var inertiaAxis = transformInertia(inertiaTensor, axis);
        var inertia = axis.dot(inertiaAxis);
        return sanitizeInertia(inertia);
    }

    private static double sanitizeInertia(double inertia) {
        return Double.isFinite(inertia) && inertia > EPSILON ? inertia : EPSILON;
    }

    /**
     * Rotates ω into body axes, multiplies by the body-frame tensor, then rotates the result back
     * to world axes.
     */
    private static Vector3d angularMomentumWorld(Quaterniondc localToWorld, Matrix3dc inertiaTensor, Vector3dc omegaWorld) {
        var orientation = new Quaterniond(localToWorld).normalize();
        var worldToLocal = new Quaterniond(orientation).conjugate();
        var omegaLocal = worldToLocal.transform(new Vector3d(omegaWorld));
        var localAngularMomentum = transformInertia(inertiaTensor, omegaLocal);
        return orientation.transform(localAngularMomentum);
    }

    /**
     * The ordinary matrix–vector product, written with JOML's column-then-row field names, for
     * example m10 for column 1, row 0. A null tensor yields a zero vector.
     */
    private static Vector3d transformInertia(Matrix3dc inertiaTensor, Vector3dc vector) {
        if (inertiaTensor == null) {
            return new Vector3d();
        }
        return new Vector3d(
                inertiaTensor.m00() * vector.x() + inertiaTensor.m10() * vector.y() + inertiaTensor.m20() * vector.z(),
                inertiaTensor.m01() * vector.x() + inertiaTensor.m11() * vector.y() + inertiaTensor.m21() * vector.z(),
                inertiaTensor.m02() * vector.x() + inertiaTensor.m12() * vector.y() + inertiaTensor.m22() * vector.z()
        );
    }

    /**
     * The mass override is registered before the object enters the physics system, and is
     * unregistered again if adding it throws.
     */
    private static BoxPhysicsObject addBox(ServerLevel level, SubLevelPhysicsSystem physicsSystem, Vector3d position, Quaterniond orientation, Vector3dc halfExtents, double mass, Matrix3dc inertiaTensor) {
        var pose = new Pose3d();
        pose.position().set(position);
        pose.orientation().set(orientation);
        var object = new BoxPhysicsObject(pose, halfExtents, mass);
        SableInertiaOverrideSupport.registerBoxMassOverride(object, mass, inertiaTensor);
        try {
            physicsSystem.addObject(object);
        } catch (RuntimeException exception) {
            SableInertiaOverrideSupport.unregisterBoxMassOverride(object);
            throw exception;
        }
        return object;
    }

    /**
     * The override is always unregistered, even for an object that is already inactive; only
     * active objects are removed from the physics system.
     */
    private static void removeIfActive(SubLevelPhysicsSystem physicsSystem, BoxPhysicsObject object) {
        if (object == null) {
            return;
        }
        SableInertiaOverrideSupport.unregisterBoxMassOverride(object);
        if (object.isActive()) {
            physicsSystem.removeObject(object);
        }
    }

    /**
     * relativeTip is in world axes relative to the blade centre, as produced by stationSnapshots.
     */
    public record RotorStationSnapshot(int index, Vector3d relativeTip) {
    }

    public record BodyPoseSnapshot(
            Vector3d fuselagePosition,
            Quaterniond fuselageOrientation,
            Vector3d bladePosition,
            Quaterniond bladeOrientation,
            Vector3d fuselageHalfExtents,
            Vector3d bladeHalfExtents
    ) {
    }

    public record AngularMomentumSnapshot(
            Vector3d fuselage,
            Vector3d blade,
            Vector3d total
    ) {
    }

    /**
     * Invoked from onPostPhysicsSubstep with the substep's timeStep, only while the session is
     * open and its poses have just refreshed successfully.
     */
    @FunctionalInterface
    public interface SubstepTraceSink {
        void record(RotorRigSession session, double timeStep);
    }
}
