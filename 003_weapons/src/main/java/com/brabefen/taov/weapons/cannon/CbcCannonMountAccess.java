/*
 * Adapts a CannonMountAccessDuck to the CannonMountAccess interface by forwarding each call,
 * arguments and return values unchanged, to the wrapped duck. The only state is that delegate, so
 * angles, fire state, spread, reload timing and the ordnance view are read live from the duck on
 * each call. Each setter writes straight through. Two wrappers around the same duck therefore
 * always agree, and a wrapper can be created per lookup without losing anything.
 */
package com.brabefen.taov.weapons.cannon;

import com.brabefen.taov.core.cannon.mount.CannonBarrelExtensions;
import com.brabefen.taov.core.cannon.mount.CannonFireAttempt;
import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.core.cannon.mount.CannonMountFireState;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.weapons.mixinduck.CannonMountAccessDuck;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class CbcCannonMountAccess implements CannonMountAccess {
    /**
     * Set once at construction and never null, so every forwarded call reaches the same duck.
     */
    private final CannonMountAccessDuck delegate;

    /**
     * A null delegate fails here with a NullPointerException whose message is "delegate", rather
     * than at the first forwarded call.
     */
    public CbcCannonMountAccess(final @NotNull CannonMountAccessDuck delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    /**
     * Returns the exact duck instance given at construction, for callers that need more than the
     * interface offers.
     */
    public @NotNull CannonMountAccessDuck delegate() {
        return delegate;
    }

    @Override
    public @NotNull BlockPos blockPos() {
        return delegate.blockPos();
    }

    @Override
    public boolean taov$isRemoved() {
        return delegate.taov$isRemoved();
    }

    @Override
    public boolean taov$isAssembled() {
        return delegate.taov$isAssembled();
    }

    @Override
    public boolean canAutoControl() {
        return delegate.canAutoControl();
    }

    @Override
    public double yawDegrees() {
        return delegate.yawDegrees();
    }

    @Override
    public double previousYawDegrees() {
        return delegate.previousYawDegrees();
    }

    @Override
    public void setYawDegrees(final double yawDegrees) {
        delegate.setYawDegrees(yawDegrees);
    }

    @Override
    public void setYawSpeed(final double degreePerSecond) {
        delegate.setYawSpeed(degreePerSecond);
    }

    @Override
    public double pitchDegrees() {
        return delegate.pitchDegrees();
    }

    @Override
    public double previousPitchDegrees() {
        return delegate.previousPitchDegrees();
    }

    @Override
    public void setPitchDegrees(final double pitchDegrees) {
        delegate.setPitchDegrees(pitchDegrees);
    }

    @Override
    public void setPitchSpeed(final double degreePerSecond) {
        delegate.setPitchSpeed(degreePerSecond);
    }

    @Override
    public @NotNull Direction taov$initialDirection() {
        return delegate.taov$initialDirection();
    }

    @Override
    public @NotNull Direction taov$facing() {
        return delegate.taov$facing();
    }

    @Override
    public @NotNull Vector3d mountCenterModel() {
        return delegate.mountCenterModel();
    }

    @Override
    public @NotNull Vector3d cannonOriginOffsetModel() {
        return delegate.cannonOriginOffsetModel();
    }

    @Override
    public void taov$assemble() {
        delegate.taov$assemble();
    }

    @Override
    public void taov$disassemble() {
        delegate.taov$disassemble();
    }

    /**
     * Unlike tryFire, this returns nothing, so the caller gets no outcome; the strength and change
     * flag reach the duck as given.
     */
    @Override
    public void fire(final int strength, final boolean fireChanged) {
        delegate.fire(strength, fireChanged);
    }

    @Override
    public @NotNull CannonMountFireState fireControlState() {
        return delegate.fireControlState();
    }

    /**
     * The attempt object is whatever the duck produces for this strength; no checks are added
     * here.
     */
    @Override
    public @NotNull CannonFireAttempt tryFire(final int strength) {
        return delegate.tryFire(strength);
    }

    /**
     * The returned stack and the effect of the simulate flag are both decided by the duck.
     */
    @Override
    public @NotNull ItemStack reload(final @NotNull ItemStack stack, final boolean simulate) {
        return delegate.reload(stack, simulate);
    }

    @Override
    public double reloadTimeTicks() {
        return delegate.reloadTimeTicks();
    }

    @Override
    public double additionalSpread() {
        return delegate.additionalSpread();
    }

    /**
     * The boolean comes back from the duck unchanged; this wrapper keeps no copy of the spread.
     */
    @Override
    public boolean setAdditionalSpread(final double additionalSpread) {
        return delegate.setAdditionalSpread(additionalSpread);
    }

    @Override
    public double addedProjectileLifetimeTicks() {
        return delegate.addedProjectileLifetimeTicks();
    }

    @Override
    public void setAllowExternalRedstoneFire(final boolean allow) {
        delegate.setAllowExternalRedstoneFire(allow);
    }

    @Override
    public boolean allowExternalRedstoneFire() {
        return delegate.allowExternalRedstoneFire();
    }

    @Override
    public @NotNull CannonBarrelExtensions barrelExtensions() {
        return delegate.barrelExtensions();
    }

    /**
     * Not cached: each call asks the duck for a fresh view.
     */
    @Override
    public @NotNull CannonMountOrdnanceView ordnanceView() {
        return delegate.ordnanceView();
    }
}
