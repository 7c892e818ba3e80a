/*
 * Declares no methods; serves as a common marker type for events.
 */
package com.brabefen.taov.arcade.runtime.event;

public interface DomainEvent {
}
