/*
 * Builds recovery tasks for an arena. Implementers must supply only the one-argument recover; the
 * scope and request overloads route back to it.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.ArenaConfig;

import java.util.Set;

@FunctionalInterface
public interface ArenaRecoverService {
    ArenaRecoveryTask recover(ArenaConfig arena);

    default ArenaRecoveryTask recover(ArenaConfig arena, ArenaRecoveryScope scope) {
        // A non-FULL scope becomes a dirty-only request with no chunks.
        return recover(
                arena,
                scope == ArenaRecoveryScope.FULL
                        ? ArenaRecoveryRequest.full()
                        : ArenaRecoveryRequest.dirtyOnly(Set.of())
        );
    }

    /**
     * Any scope other than FULL throws here, so a service that can restore only dirty chunks must
     * override this method.
     */
    default ArenaRecoveryTask recover(ArenaConfig arena, ArenaRecoveryRequest request) {
        if (request.scope() == ArenaRecoveryScope.FULL) {
            return recover(arena);
        }
        throw new IllegalArgumentException("unsupported arena recovery scope " + request.scope());
    }
}
