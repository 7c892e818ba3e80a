/*
 * Sends command envelopes to the server. The typed overload wraps its payload with a fresh random
 * UUID on every call, so two equal sends get different ids.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.session.command.ClientCommandEnvelope;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandType;

import java.util.UUID;

@FunctionalInterface
public interface ClientCommandSender {
    void send(ClientCommandEnvelope envelope);

    default <T> void send(ClientCommandType<T> type, T payload) {
        send(type.envelope(UUID.randomUUID(), payload));
    }
}
