/*
 * Pairs a recovery scope with the chunks to rebuild. The chunks are copied into an immutable set,
 * and Set.copyOf rejects a null set or null elements.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import java.util.Objects;
import java.util.Set;

/**
 * Describes what the runtime believes must be rebuilt.
 */
public record ArenaRecoveryRequest(ArenaRecoveryScope scope, Set<ArenaChunkCoordinate> dirtyChunks) {
    public ArenaRecoveryRequest {
        Objects.requireNonNull(scope, "scope");
        dirtyChunks = Set.copyOf(Objects.requireNonNull(dirtyChunks, "dirtyChunks"));
        // FULL covers the whole arena, so any chunks passed with it are dropped. As a result, two
        // FULL requests are always equal.
        if (scope == ArenaRecoveryScope.FULL && !dirtyChunks.isEmpty()) {
            dirtyChunks = Set.of();
        }
    }

    public static ArenaRecoveryRequest full() {
        return new ArenaRecoveryRequest(ArenaRecoveryScope.FULL, Set.of());
    }

    public static ArenaRecoveryRequest dirtyOnly(Set<ArenaChunkCoordinate> dirtyChunks) {
        return new ArenaRecoveryRequest(ArenaRecoveryScope.DIRTY_ONLY, dirtyChunks);
    }
}
