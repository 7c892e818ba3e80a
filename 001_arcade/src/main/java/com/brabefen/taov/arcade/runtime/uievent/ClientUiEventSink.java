/*
 * Receives UI event envelopes addressed to a player id.
 */
package com.brabefen.taov.arcade.runtime.uievent;

import java.util.UUID;

@FunctionalInterface
public interface ClientUiEventSink {
    /**
     * Drops every event it is given.
     */
    ClientUiEventSink NOOP = (playerId, event) -> {
    };

    void send(UUID playerId, ClientUiEventEnvelope event);
}
