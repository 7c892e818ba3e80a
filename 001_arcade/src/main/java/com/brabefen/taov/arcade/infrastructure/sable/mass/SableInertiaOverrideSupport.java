/*
 * Connects override data to the physics objects. resolve builds a BodyId from a sub-level's
 * dimension and unique id and asks the attachment service for that body's active lease.
 * applyInertia and applyCenterOfMass then write the lease values into a matrix and a vector owned
 * by the caller. Separately, a shared concurrent map keeps a precomputed mass and inverse inertia
 * for each box object. An entry is stored by registerBoxMassOverride, read by
 * resolveBoxMassOverride and stays until unregisterBoxMassOverride removes it.
 */
package com.brabefen.taov.arcade.infrastructure.sable.mass;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;

import dev.ryanhcode.sable.api.physics.object.box.BoxPhysicsObject;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;

public final class SableInertiaOverrideSupport {
    /**
     * Shared across threads. An entry outlives its object unless it is explicitly unregistered.
     */
    private static final Map<BoxPhysicsObject, BoxMassOverride> BOX_MASS_OVERRIDES = new ConcurrentHashMap<>();

    private SableInertiaOverrideSupport() {
    }

    /**
     * A null or removed sub-level yields empty without touching the attachment service.
     */
    public static Optional<ArcadeInertiaOverrideLease> resolve(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved()) {
            return Optional.empty();
        }
        ServerLevel level = subLevel.getLevel();
        BodyId bodyId = new BodyId(level.dimension(), subLevel.getUniqueId());
        return ArcadeBodyRuntimeAttachmentService.activeInertiaOverride(level, bodyId);
    }

    /**
     * Bad input is ignored without error: a null object or an invalid mass or tensor stores
     * nothing. Any earlier override for that object is kept.
     */
    public static void registerBoxMassOverride(BoxPhysicsObject object, double mass, Matrix3dc inertiaTensor) {
        BoxMassOverride override = BoxMassOverride.create(mass, inertiaTensor);
        if (object != null && override != null) {
            BOX_MASS_OVERRIDES.put(object, override);
        }
    }

    public static void unregisterBoxMassOverride(BoxPhysicsObject object) {
        if (object != null) {
            BOX_MASS_OVERRIDES.remove(object);
        }
    }

    /**
     * The object must not be null, because ConcurrentHashMap rejects null keys on lookup.
     */
    public static Optional<BoxMassOverride> resolveBoxMassOverride(BoxPhysicsObject object) {
        return Optional.ofNullable(BOX_MASS_OVERRIDES.get(object));
    }

    public record BoxMassOverride(
            double mass,
            double inverseMass,
            Matrix3dc inertiaTensor,
            Matrix3dc inverseInertiaTensor
    ) {
        /**
         * Returns null instead of throwing when the mass is not finite and positive, when the
         * tensor is null or non-finite, or when inversion gives non-finite entries, as a singular
         * tensor does. The tensor is copied, so later changes by the caller do not reach the
         * stored value. For example, mass 4 gives an inverseMass of 0.25.
         */
        static BoxMassOverride create(double mass, Matrix3dc inertiaTensor) {
            if (!ArcadeInertiaOverrideLease.isValidConstant(mass) || !isFinite(inertiaTensor)) {
                return null;
            }
            Matrix3d inertia = new Matrix3d(inertiaTensor);
            Matrix3d inverse = new Matrix3d();
            inertia.invert(inverse);
            if (!isFinite(inverse)) {
                return null;
            }
            return new BoxMassOverride(mass, 1.0d / mass, inertia, inverse);
        }
    }

    /**
     * Overwrites both matrices in place with a diagonal tensor and clears any off-diagonal terms.
     * The method does nothing when the flag is off or any diagonal value is invalid. For example,
     * Xx=2, Yy=4, Zz=0.5 gives an inverse diagonal of 0.5, 0.25, 2.
     */
    public static void applyInertia(
            ArcadeInertiaOverrideLease lease,
            Matrix3d inertiaTensor,
            Matrix3d inverseInertiaTensor
    ) {
        if (!lease.overrideInertia()) {
            return;
        }
        double inertiaXx = lease.inertiaXx();
        double inertiaYy = lease.inertiaYy();
        double inertiaZz = lease.inertiaZz();
        if (!ArcadeInertiaOverrideLease.isValidConstant(inertiaXx)
                || !ArcadeInertiaOverrideLease.isValidConstant(inertiaYy)
                || !ArcadeInertiaOverrideLease.isValidConstant(inertiaZz)) {
            return;
        }
        inertiaTensor.set(
                inertiaXx, 0.0d, 0.0d,
                0.0d, inertiaYy, 0.0d,
                0.0d, 0.0d, inertiaZz
        );
        inverseInertiaTensor.set(
                1.0d / inertiaXx, 0.0d, 0.0d,
                0.0d, 1.0d / inertiaYy, 0.0d,
                0.0d, 0.0d, 1.0d / inertiaZz
        );
    }

    /**
     * The result is the source block's center plus the offset. For example, source (10,64,-3) with
     * offset (0,0.25,0) gives (10.5,64.75,-2.5). A null vector is ignored.
     */
    public static void applyCenterOfMass(ArcadeInertiaOverrideLease lease, Vector3d centerOfMass) {
        if (!lease.overrideCenterOfMass() || centerOfMass == null) {
            return;
        }
        centerOfMass.set(
                lease.sourcePos().getX() + 0.5d + lease.centerOfMassOffsetX(),
                lease.sourcePos().getY() + 0.5d + lease.centerOfMassOffsetY(),
                lease.sourcePos().getZ() + 0.5d + lease.centerOfMassOffsetZ()
        );
    }

    /**
     * A null matrix counts as not finite, so create rejects it.
     */
    private static boolean isFinite(Matrix3dc matrix) {
        return matrix != null
                && Double.isFinite(matrix.m00())
                && Double.isFinite(matrix.m01())
                && Double.isFinite(matrix.m02())
                && Double.isFinite(matrix.m10())
                && Double.isFinite(matrix.m11())
                && Double.isFinite(matrix.m12())
                && Double.isFinite(matrix.m20())
                && Double.isFinite(matrix.m21())
                && Double.isFinite(matrix.m22());
    }
}
