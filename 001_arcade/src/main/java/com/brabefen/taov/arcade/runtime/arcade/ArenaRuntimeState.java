/*
 * Pairs an arena's config with the mutable runtime state of its space, built from the config's
 * space id. Every status query and every transition is forwarded to that space state. The
 * package-private constructor lets an existing space state be supplied instead. No status rules
 * live here; the space state alone decides what each transition clears or keeps.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.ArenaConfig;

import java.util.Objects;
import java.util.Optional;

public final class ArenaRuntimeState {
    private final ArenaConfig config;
    private final ArenaSpaceRuntimeState space;

    public ArenaRuntimeState(ArenaConfig config) {
        this(config, new ArenaSpaceRuntimeState(Objects.requireNonNull(config, "config").spaceId()));
    }

    ArenaRuntimeState(ArenaConfig config, ArenaSpaceRuntimeState space) {
        this.config = Objects.requireNonNull(config, "config");
        this.space = Objects.requireNonNull(space, "space");
    }

    public ArenaConfig config() {
        return config;
    }

    public ArenaRuntimeStatus status() {
        return space.status();
    }

    public Optional<ArenaRecoveryTask> recoveryTask() {
        return space.recoveryTask();
    }

    public ArenaRecoveryProgress recoveryProgress() {
        return space.recoveryProgress();
    }

    public String failureMessage() {
        return space.failureMessage();
    }

    public void markInUse() {
        space.markInUse();
    }

    public void startRecovery(ArenaRecoveryTask recoveryTask) {
        space.startRecovery(recoveryTask);
    }

    public void markAvailable() {
        space.markAvailable();
    }

    /**
     * Fails with an empty message, which is the same thing the space state stores when it is given
     * null.
     */
    public void markFailed() {
        markFailed("");
    }

    public void markFailed(String message) {
        space.markFailed(message);
    }
}
