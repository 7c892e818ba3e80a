// Stand-in for Cimulink's EndpointId: the identity of one circuit endpoint.
package com.brabefen.synaxis.foundation.cimulink.game.endpoint;

import java.util.UUID;

public record EndpointId(UUID value) {
    public static EndpointId random() {
        return new EndpointId(UUID.randomUUID());
    }
}
