/*
 * Mutable record of one body: its lifecycle, last known pose, mount snapshot, and the latest tick
 * at which any of them was observed. Each observe or update method replaces its field and then
 * advances lastObservedTick through touch, which never moves it backwards. The pose starts empty
 * and the snapshot starts as MountSnapshot.empty().
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class BodyState {
    private final UUID bodyId;
    private BodyLifecycle lifecycle;
    private Optional<WorldPose> lastKnownPose = Optional.empty();
    private long lastObservedTick;
    private MountSnapshot mountSnapshot = MountSnapshot.empty();

    public BodyState(UUID bodyId, BodyLifecycle lifecycle, long lastObservedTick) {
        this.bodyId = Objects.requireNonNull(bodyId, "bodyId");
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        // Negative ticks clamp to 0.
        this.lastObservedTick = Math.max(0, lastObservedTick);
    }

    public UUID bodyId() {
        return bodyId;
    }

    public BodyLifecycle lifecycle() {
        return lifecycle;
    }

    public Optional<WorldPose> lastKnownPose() {
        return lastKnownPose;
    }

    public long lastObservedTick() {
        return lastObservedTick;
    }

    public MountSnapshot mountSnapshot() {
        return mountSnapshot;
    }

    public void observeLifecycle(BodyLifecycle lifecycle, long gameTick) {
        this.lifecycle = Objects.requireNonNull(lifecycle, "lifecycle");
        touch(gameTick);
    }

    public void observePose(WorldPose pose, long gameTick) {
        // A null pose clears the last known pose instead of throwing.
        this.lastKnownPose = Optional.ofNullable(pose);
        touch(gameTick);
    }

    public void updateMountSnapshot(MountSnapshot mountSnapshot, long gameTick) {
        this.mountSnapshot = Objects.requireNonNull(mountSnapshot, "mountSnapshot");
        touch(gameTick);
    }

    private void touch(long gameTick) {
        // A late observation still replaces its field but does not lower the tick, e.g. at 50 a
        // touch at 40 keeps 50.
        lastObservedTick = Math.max(lastObservedTick, gameTick);
    }
}
