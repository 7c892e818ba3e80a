/*
 * Interface a cannon mount exposes for orientation, assembly, firing, reloading and snapshots.
 * Implementations supply the abstract accessors and commands, and the default methods build on
 * them: tryFire depends on fireControlState() and fire(). snapshot() gathers position, model
 * origin, directions, angles and assembly flags into one CannonMountSnapshot. A mount that keeps
 * the default fire state never reports readiness, and its shot sequence stays at zero.
 */
package com.brabefen.taov.core.cannon.mount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public interface CannonMountAccess {
    @NotNull
    BlockPos blockPos();

    boolean taov$isRemoved();

    boolean taov$isAssembled();

    boolean canAutoControl();

    double yawDegrees();

    double previousYawDegrees();

    void setYawDegrees(double degrees);

    void setYawSpeed(double speed);

    double pitchDegrees();

    double previousPitchDegrees();

    void setPitchDegrees(double degrees);

    void setPitchSpeed(double speed);

    /**
     * Zeroes both axis speeds; the stored angles are left untouched.
     */
    default void stopYawPitch() {
        setYawSpeed(0.0);
        setPitchSpeed(0.0);
    }

    @NotNull
    Direction taov$initialDirection();

    @NotNull
    Direction taov$facing();

    /**
     * Returns the mount origin in model coordinates; defaults to the centre of {@link #blockPos()}.
     */
    @NotNull
    default Vector3d mountCenterModel() {
        return new Vector3d(
                blockPos().getX() + 0.5,
                blockPos().getY() + 0.5,
                blockPos().getZ() + 0.5
        );
    }

    /**
     * Returns the active breech/barrel origin as an offset from {@link #mountCenterModel()}.
     */
    @NotNull
    default Vector3d cannonOriginOffsetModel() {
        return new Vector3d();
    }

    @NotNull
    default Vector3d cannonOriginModel() {
        // Adds into a fresh vector, so the mountCenterModel() result is not modified.
        return mountCenterModel().add(cannonOriginOffsetModel(), new Vector3d());
    }

    void taov$assemble();

    void taov$disassemble();

    void fire(int strength, boolean fireChanged);

    @NotNull
    default CannonFireActuation fireActuation() {
        return CannonFireActuation.PULSE;
    }

    /**
     * Applies the current fire-control demand; by default fires with a rising edge while active.
     */
    default void setFireDemand(boolean active, int strength) {
        // An inactive demand does nothing here, so a pulse mount simply stops receiving edges.
        if (active) {
            fire(strength, true);
        }
    }

    @NotNull
    default CannonMountFireState fireControlState() {
        // Without an override the sequence stays 0, and readiness is UNSUPPORTED when assembled
        // and UNAVAILABLE otherwise, so ready() is false.
        return new CannonMountFireState(
                taov$isAssembled() ? CannonMountFireState.Readiness.UNSUPPORTED : CannonMountFireState.Readiness.UNAVAILABLE,
                0L,
                "unsupported"
        );
    }

    /**
     * Attempts one launch.
     *
     * <p>The default observes the shot sequence around one rising edge and
     * reports a launch if the sequence advanced.</p>
     */
    @NotNull
    default CannonFireAttempt tryFire(int strength) {
        // Reads the sequence before and after the edge; with the default fire state both reads are
        // 0, so fired is false.
        long before = fireControlState().shotSequence();
        fire(strength, true);
        long after = fireControlState().shotSequence();
        return new CannonFireAttempt(after > before, after);
    }

    /**
     * Returns the stack left after loading; CannonMountGroup.reloadAll passes that remainder on to
     * the next mount.
     */
    @NotNull
    ItemStack reload(@NotNull ItemStack stack, boolean simulate);

    double reloadTimeTicks();

    double additionalSpread();

    boolean setAdditionalSpread(double spread);

    double addedProjectileLifetimeTicks();

    void setAllowExternalRedstoneFire(boolean allow);

    boolean allowExternalRedstoneFire();

    @NotNull
    default CannonBarrelExtensions barrelExtensions() {
        return CannonBarrelExtensions.ZERO;
    }

    /**
     * Ordnance view of the mount; empty by default.
     */
    @NotNull
    default CannonMountOrdnanceView ordnanceView() {
        return CannonMountOrdnanceView.empty(0L);
    }

    @NotNull
    default CannonMountSnapshot snapshot() {
        // Calls each accessor on every invocation, so the snapshot reflects the mount's live state
        // at call time.
        return new CannonMountSnapshot(
                blockPos(),
                mountCenterModel(),
                cannonOriginOffsetModel(),
                taov$initialDirection(),
                taov$facing(),
                yawDegrees(),
                pitchDegrees(),
                taov$isAssembled(),
                taov$isRemoved()
        );
    }
}
