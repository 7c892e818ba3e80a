/*
 * Pairs a player id with a UI event envelope so it can be passed around as a DomainEvent; neither
 * field may be null.
 */
package com.brabefen.taov.arcade.runtime.uievent;

import com.brabefen.taov.arcade.runtime.event.DomainEvent;

import java.util.Objects;
import java.util.UUID;

public record ClientUiEventDomainEvent(UUID playerId, ClientUiEventEnvelope event) implements DomainEvent {
    public ClientUiEventDomainEvent {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(event, "event");
    }
}
