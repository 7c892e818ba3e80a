/*
 * Recovery that does no work: each task completes on its first tick, and the only check is that an
 * arena was given.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.ArenaConfig;

import java.util.Objects;

public final class NoopArenaRecoverService implements ArenaRecoverService {
    @Override
    public ArenaRecoveryTask recover(ArenaConfig arena) {
        Objects.requireNonNull(arena, "arena");
        return context -> ArenaRecoveryStatus.COMPLETED;
    }
}
