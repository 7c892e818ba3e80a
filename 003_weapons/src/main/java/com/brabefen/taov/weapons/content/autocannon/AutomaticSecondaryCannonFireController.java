/*
 * Keeps per-mount firing state for a group of linked cannon mounts, keyed by block position, and
 * decides each tick which mounts fire. Runtime entries are created lazily the first time a mount
 * is seen and are pruned by retain. fireReady first reconciles each mount's reported shot
 * sequence, then checks aim error against a tolerance. It then either raises held fire demand or
 * makes one tryFire attempt. openWindow and closeWindow bracket a firing window, and single mode
 * allows one shot per arming. totalFired counts both shots fired here and shots the mounts later
 * confirm, without counting a shot twice.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.brabefen.taov.core.cannon.mount.CannonFireActuation;
import com.brabefen.taov.core.cannon.mount.CannonFireAttempt;
import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.core.cannon.mount.CannonMountFireState;
import com.brabefen.taov.core.cannon.mount.CannonMountGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

final class AutomaticSecondaryCannonFireController {
    private final Map<BlockPos, MountRuntime> mounts = new HashMap<>();
    private long totalFired;

    long totalFired() {
        return totalFired;
    }

    void retain(@NotNull List<BlockPos> linkedMounts) {
        // A mount that is unlinked and later relinked gets a fresh runtime. Its first observation
        // then only sets a baseline, so its earlier shots are not counted.
        mounts.keySet().retainAll(linkedMounts);
    }

    void resetTracking(@NotNull CannonMountGroup group) {
        ceaseFire(group);
        // Demand is released first because the per-mount reset clears fireDemandActive without
        // telling the mount. Shot-sequence tracking is kept, so earlier shots are not counted
        // again.
        mounts.values().forEach(MountRuntime::resetTracking);
    }

    /**
     * Clearing blocked lets mounts whose last tryFire failed try again in the new window.
     */
    void openWindow() {
        mounts.values().forEach(runtime -> {
            runtime.blocked = false;
            runtime.participatedInWindow = false;
        });
    }

    void closeWindow(@NotNull CannonMountGroup group) {
        ceaseFire(group);
        mounts.values().forEach(runtime -> runtime.participatedInWindow = false);
    }

    void armSingleMode() {
        mounts.values().forEach(runtime -> runtime.singleArmed = true);
    }

    void ceaseFire(@NotNull CannonMountGroup group) {
        for (CannonMountAccess mount : group.mounts()) {
            // Only demand that this controller raised (fireDemandActive) is released.
            MountRuntime runtime = mounts.computeIfAbsent(mount.blockPos(), ignored -> new MountRuntime());
            releaseHeldDemand(mount, runtime);
        }
    }

    void observeConfirmedShots(@NotNull CannonMountGroup group, boolean singleMode) {
        for (CannonMountAccess mount : group.mounts()) {
            MountRuntime runtime = mounts.computeIfAbsent(mount.blockPos(), ignored -> new MountRuntime());
            observeConfirmedShots(mount, runtime, mount.fireControlState(), singleMode);
        }
    }

    /**
     * In strict mode a mount must stay within tolerance on consecutive calls. With
     * confirmationTicks 3, it counts on the third aligned call in a row, and one misaligned call
     * resets its counter to 0. Non-strict mode checks only the current error and leaves the
     * counter untouched.
     */
    boolean anyAligned(
            @NotNull CannonMountGroup group,
            @NotNull Vector3d desiredWorld,
            double toleranceDegrees,
            int confirmationTicks,
            boolean strict,
            @NotNull Function<CannonMountAccess, Vector3d> aimDirection
    ) {
        boolean any = false;
        for (CannonMountAccess mount : group.mounts()) {
            MountRuntime runtime = mounts.computeIfAbsent(mount.blockPos(), ignored -> new MountRuntime());
            double error = angleDegrees(aimDirection.apply(mount), desiredWorld);

            if (strict) {
                runtime.alignedTicks = error <= toleranceDegrees ? runtime.alignedTicks + 1 : 0;
                any |= runtime.alignedTicks >= confirmationTicks;
            } else {
                any |= error <= toleranceDegrees;
            }
        }
        return any;
    }

    void fireReady(
            @NotNull CannonMountGroup group,
            @NotNull Vector3d desiredWorld,
            boolean singleMode,
            double openToleranceDegrees,
            double holdToleranceDegrees,
            @NotNull Function<CannonMountAccess, Vector3d> aimDirection
    ) {
        for (CannonMountAccess mount : group.mounts()) {
            MountRuntime runtime = mounts.computeIfAbsent(mount.blockPos(), ignored -> new MountRuntime());
            var state = mount.fireControlState();
            observeConfirmedShots(mount, runtime, state, singleMode);

            // Any readiness change unblocks the mount. A change into ready also re-arms single
            // mode.
            if (runtime.lastReadiness != state.readiness()) {
                runtime.blocked = false;
                if (state.ready()) {
                    runtime.singleArmed = true;
                }
            }
            runtime.lastReadiness = state.readiness();

            // The wider hold tolerance applies only in continuous mode, once the mount has fired
            // in this window. With open 2° and hold 5°, firing starts at 2° or less and continues
            // while the error stays at 5° or less.
            double tolerance = !singleMode && runtime.participatedInWindow
                    ? holdToleranceDegrees
                    : openToleranceDegrees;
            // Drifting outside tolerance drops any held demand, so a HELD mount stops firing off
            // target.
            if (angleDegrees(aimDirection.apply(mount), desiredWorld) > tolerance) {
                releaseHeldDemand(mount, runtime);
                continue;
            }

            // HELD mounts fire through sustained demand instead of discrete tryFire calls.
            if (mount.fireActuation() == CannonFireActuation.HELD) {
                driveHeldMount(mount, runtime, state, singleMode);
                continue;
            }

            if (!state.ready() || runtime.blocked || (singleMode && !runtime.singleArmed)) continue;

            CannonFireAttempt result = mount.tryFire(15);
            if (!result.fired()) {
                // The mount stays blocked until its readiness changes or a new window opens, so a
                // failing mount is not retried every tick.
                runtime.blocked = true;
                continue;
            }

            totalFired++;
            // Storing the returned sequence lets the next observeConfirmedShots see no difference,
            // so this shot is not counted again.
            runtime.lastShotSequence = result.shotSequence();
            runtime.sequenceInitialized = true;
            runtime.singleArmed = false;
            runtime.participatedInWindow = true;
        }
    }

    private void driveHeldMount(
            @NotNull CannonMountAccess mount,
            @NotNull MountRuntime runtime,
            @NotNull CannonMountFireState state,
            boolean singleMode
    ) {
        // Demand is raised once and stays on until releaseHeldDemand clears it.
        if (runtime.fireDemandActive) return;
        if (!state.ready() || (singleMode && !runtime.singleArmed)) return;

        mount.setFireDemand(true, 15);
        runtime.fireDemandActive = true;
    }

    private void observeConfirmedShots(
            @NotNull CannonMountAccess mount,
            @NotNull MountRuntime runtime,
            @NotNull CannonMountFireState state,
            boolean singleMode
    ) {
        long sequence = state.shotSequence();
        // The first reading only sets a baseline, so shots a mount fired before it was tracked are
        // never counted.
        if (!runtime.sequenceInitialized) {
            runtime.lastShotSequence = sequence;
            runtime.sequenceInitialized = true;
            return;
        }

        // A sequence that goes backwards sets a new baseline without counting anything.
        if (sequence < runtime.lastShotSequence) {
            runtime.lastShotSequence = sequence;
            return;
        }

        // For example, last 4 and now 7 adds 3 to totalFired.
        long confirmed = sequence - runtime.lastShotSequence;
        if (confirmed <= 0) return;

        totalFired += confirmed;
        runtime.lastShotSequence = sequence;
        runtime.participatedInWindow = true;
        // In single mode, a confirmed shot disarms the mount and drops held demand, so a HELD
        // mount fires once per arming.
        if (singleMode) {
            runtime.singleArmed = false;
            releaseHeldDemand(mount, runtime);
        }
    }

    private static void releaseHeldDemand(@NotNull CannonMountAccess mount, @NotNull MountRuntime runtime) {
        if (!runtime.fireDemandActive) return;
        mount.setFireDemand(false, 0);
        runtime.fireDemandActive = false;
    }

    private static double angleDegrees(Vector3d first, Vector3d second) {
        // A near-zero vector counts as 180°, so it never passes a tolerance below 180°.
        if (first.lengthSquared() < 1.0E-8 || second.lengthSquared() < 1.0E-8) return 180.0;
        return Math.toDegrees(first.angle(second));
    }

    private static final class MountRuntime {
        private CannonMountFireState.Readiness lastReadiness = CannonMountFireState.Readiness.NOT_READY;
        private int alignedTicks;
        private boolean blocked;
        /**
         * Starts armed, so a new mount may fire its first single shot without an explicit arm.
         */
        private boolean singleArmed = true;
        private boolean participatedInWindow;
        private boolean fireDemandActive;
        private boolean sequenceInitialized;
        private long lastShotSequence;

        private void resetTracking() {
            alignedTicks = 0;
            blocked = false;
            participatedInWindow = false;
            fireDemandActive = false;
        }
    }
}
