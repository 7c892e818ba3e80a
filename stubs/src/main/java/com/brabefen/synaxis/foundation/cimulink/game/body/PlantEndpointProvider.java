// Stand-in for Cimulink's PlantEndpointProvider: a block entity that offers a plant endpoint.
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public interface PlantEndpointProvider {
    EndpointId plantEndpointId();
}
