/*
 * Receives each non-empty patch built for a player; NOOP discards them.
 */
package com.brabefen.taov.arcade.runtime.session;

import com.brabefen.taov.arcade.runtime.view.ViewPatch;

import java.util.UUID;

@FunctionalInterface
public interface SessionPatchSink {
    SessionPatchSink NOOP = (playerId, patch) -> {
    };

    void send(UUID playerId, ViewPatch patch);
}
