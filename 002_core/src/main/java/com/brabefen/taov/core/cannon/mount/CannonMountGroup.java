/*
 * Drives a fixed list of cannon mounts as one unit for assembly, aiming, firing, reloading and
 * averaged angles. The list is filtered once at construction, so a mount removed later stays in
 * the group until a new group is built. Aiming turns a target yaw and pitch into per-mount speed
 * commands through computeRotationSpeed. Firing and reloading visit mounts in list order.
 */
package com.brabefen.taov.core.cannon.mount;

import com.brabefen.taov.core.math.TaovMath;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public final class CannonMountGroup {
    /**
     * Unmodifiable list from Stream.toList(), holding no nulls and no mount that was removed at
     * construction time.
     */
    private final List<CannonMountAccess> mounts;

    public CannonMountGroup(@NotNull Collection<? extends CannonMountAccess> mounts) {
        this.mounts = mounts.stream()
                .filter(Objects::nonNull)
                .filter(mount -> !mount.taov$isRemoved())
                .map(CannonMountAccess.class::cast)
                .toList();
    }

    @NotNull
    public static CannonMountGroup of(@NotNull Collection<? extends CannonMountAccess> mounts) {
        return new CannonMountGroup(mounts);
    }

    @NotNull
    public static CannonMountGroup empty() {
        return new CannonMountGroup(List.of());
    }

    @NotNull
    public List<CannonMountAccess> mounts() {
        // Returns a copy; changing it does not affect the group.
        return List.copyOf(mounts);
    }

    public boolean isEmpty() {
        return mounts.isEmpty();
    }

    public boolean canAutoControl() {
        // An empty group returns false, whereas allMatch alone is true on empty input.
        return !mounts.isEmpty() && mounts.stream().allMatch(CannonMountAccess::canAutoControl);
    }

    @NotNull
    public List<CannonMountSnapshot> snapshot() {
        return mounts.stream().map(CannonMountAccess::snapshot).toList();
    }

    public void assembleAll() {
        mounts.stream()
                .filter(mount -> !mount.taov$isAssembled())
                .forEach(CannonMountAccess::taov$assemble);
    }

    public void disassembleAll() {
        mounts.stream()
                .filter(CannonMountAccess::taov$isAssembled)
                .forEach(CannonMountAccess::taov$disassemble);
    }

    public void trackTargetYawPitch(double yawDegrees, double pitchDegrees, double rotationSpeed, double smoothAngle, double selfYawSpeed) {
        trackTargetYawPitch(yawDegrees, pitchDegrees, rotationSpeed, rotationSpeed, smoothAngle, selfYawSpeed);
    }

    public void trackTargetYawPitch(
            double yawDegrees,
            double pitchDegrees,
            double yawSpeedLimit,
            double pitchSpeedLimit,
            double smoothAngle,
            double selfYawSpeed
    ) {
        for (CannonMountAccess mount : mounts) {
            // Subtracts selfYawSpeed after the controller's clamp, so the commanded yaw speed can
            // exceed yawSpeedLimit; for example, limit 4 and selfYawSpeed -1 can give 5.
            double yawSpeed = computeRotationSpeed(yawDegrees, mount.yawDegrees(), yawSpeedLimit, smoothAngle) - selfYawSpeed;
            double pitchSpeed = computeRotationSpeed(pitchDegrees, mount.pitchDegrees(), pitchSpeedLimit, smoothAngle);
            Direction dir = mount.taov$initialDirection();

            // True for the EAST, NORTH and DOWN initial directions, whose pitch speed is negated;
            // WEST, SOUTH and UP keep the sign.
            boolean invertPitch = (dir.getAxisDirection() == Direction.AxisDirection.POSITIVE) ==
                    (dir.getAxis() == Direction.Axis.X);

            float pitchSign = invertPitch ? -1 : 1;

            mount.setYawSpeed(yawSpeed);
            mount.setPitchSpeed(pitchSpeed * pitchSign);
        }
    }

    public void stopYawPitch() {
        for (CannonMountAccess mount : mounts) {
            mount.stopYawPitch();
        }
    }

    public void fireAll(int strength, boolean fireChanged) {
        for (CannonMountAccess mount : mounts) {
            mount.fire(strength, fireChanged);
        }
    }

    public void setFireDemand(boolean active, int strength) {
        for (CannonMountAccess mount : mounts) {
            mount.setFireDemand(active, strength);
        }
    }

    @NotNull
    public List<CannonMountFireState> fireStates() {
        return mounts.stream().map(CannonMountAccess::fireControlState).toList();
    }

    /**
     * Attempts one shot from every mount whose fire state is ready.
     *
     * <p>Each returned attempt reports whether that mount actually launched.</p>
     */
    @NotNull
    public List<CannonFireAttempt> tryFireReady(int strength) {
        // Mounts that are not ready are skipped, so the list can be shorter than the group, and
        // its entries do not identify which mount fired.
        return mounts.stream()
                .filter(mount -> mount.fireControlState().ready())
                .map(mount -> mount.tryFire(strength))
                .toList();
    }

    public boolean reloadAll(@NotNull ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return false;
        }

        // Works on a copy, so the caller's stack count is unchanged; each mount receives what the
        // previous one left.
        ItemStack remaining = stack.copy();
        int originalCount = remaining.getCount();
        for (CannonMountAccess mount : mounts) {
            remaining = mount.reload(remaining, simulate);
            if (remaining.isEmpty()) {
                return true;
            }
        }

        // True if any item was taken. Example: 10 shells with mounts taking 4 and 6 empties early
        // and returns true; if nothing is taken, the count stays 10 and the result is false.
        return remaining.getCount() < originalCount;
    }

    public double averageYawDegrees() {
        // Plain arithmetic mean of the stored angles; 0.0 for an empty group.
        return mounts.stream().mapToDouble(CannonMountAccess::yawDegrees).average().orElse(0.0);
    }

    public double averagePitchDegrees() {
        return mounts.stream().mapToDouble(CannonMountAccess::pitchDegrees).average().orElse(0.0);
    }

    /**
     * Keeps the rotation-speed command inside {@code [-rotationSpeed, rotationSpeed]}.
     *
     * <p>A smoothing angle of (near) zero gives a saturated full-speed command,
     * while positive angles use a proportional controller bounded by the same magnitude.</p>
     */
    private static double computeRotationSpeed(double targetDegrees, double currentDegrees, double rotationSpeed, double smoothAngle) {
        // A zero or negative limit yields no motion.
        double maxSpeed = Math.max(0.0, rotationSpeed);
        if (maxSpeed <= 0.0) {
            return 0.0;
        }

        double error = TaovMath.wrapDegrees(targetDegrees - currentDegrees);
        // Errors under 1e-6 degrees count as on target and stop the axis.
        if (Math.abs(error) < 1.0E-6) {
            return 0.0;
        }

        if (smoothAngle <= 1.0E-6) {
            // Full speed opposite to the error's sign; for example, a wrapped error of 5 with
            // limit 4 gives -4.
            return TaovMath.clamp(-Math.signum(error) * maxSpeed, -maxSpeed, maxSpeed);
        }

        // Proportional to the error: limit 4, smooth angle 10 and error 5 give -2, while error 20
        // gives -8, which is clamped to -4.
        return TaovMath.clamp(-maxSpeed * error / smoothAngle, -maxSpeed, maxSpeed);
    }
}
