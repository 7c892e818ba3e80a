/*
 * Supplies default module lookups for mode states that store no modules: every type reports absent
 * and requireModule always throws. ModularMatchModeState overrides both.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import java.util.Objects;

public interface MatchModeState {
    default <T extends MatchStateModule> boolean hasModule(Class<T> type) {
        Objects.requireNonNull(type, "type");
        return false;
    }

    default <T extends MatchStateModule> T requireModule(Class<T> type) {
        Objects.requireNonNull(type, "type");
        throw new IllegalStateException("missing match state module " + type.getName());
    }
}
