/*
 * The inputs passed to a presentation factory: the match identity and the client services, both
 * required to be non-null.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import java.util.Objects;

public record ClientPresentationContext(
        ClientMatchIdentity identity,
        ArcadeClientServices services
) {
    public ClientPresentationContext {
        Objects.requireNonNull(identity, "identity");
        Objects.requireNonNull(services, "services");
    }
}
