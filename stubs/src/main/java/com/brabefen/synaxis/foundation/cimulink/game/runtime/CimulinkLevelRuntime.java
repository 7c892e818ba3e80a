// Stand-in for Cimulink's CimulinkLevelRuntime: one level's registered plant ports, by endpoint id.
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.cimulink.game.body.PlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.endpoint.EndpointId;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CimulinkLevelRuntime {
    private final ServerLevel level;
    private final Map<EndpointId, PlantPort> plantPorts = new ConcurrentHashMap<>();

    CimulinkLevelRuntime(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    public void registerPlantPort(PlantPort port) {
        plantPorts.put(port.endpointId(), port);
    }

    /** Replaces the port object of an endpoint already registered; unknown endpoints are ignored. */
    public void refreshPlantPort(PlantPort port) {
        plantPorts.computeIfPresent(port.endpointId(), (id, old) -> port);
    }

    public void unregisterPlantPort(EndpointId endpointId) {
        plantPorts.remove(endpointId);
    }

    public Optional<PlantPort> plantPort(EndpointId endpointId) {
        return Optional.ofNullable(plantPorts.get(endpointId));
    }
}
