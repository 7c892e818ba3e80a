// Stand-in for Cimulink's plant port: a block exposed to circuits as a component with typed ports.
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.cimulink.core.component.ExecutionDomain;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointAddress;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

public interface PlantPort {
    EndpointId endpointId();

    EndpointAddress address();

    String deviceName();

    ComponentTypeId componentType();

    ComponentSchema schema();

    boolean supportsDomain(ExecutionDomain domain);
}
