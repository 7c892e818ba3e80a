/*
 * Registers, with the Sable schematic API, the seat-marker blueprint mapper for the seat marker
 * block entity type and the seat-marker blueprint event. A static flag makes later calls return
 * early. The flag is set only after both registrations, so an exception in either leaves it false.
 * ArcadeBlockEntities.SEAT_MARKER must be resolvable when this runs.
 */
package com.brabefen.taov.arcade.infrastructure.sable.mount;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class ArcadeSeatMarkerBlueprintCompat {

    private static boolean registered;

    private ArcadeSeatMarkerBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        SableBlueprintMapperRegistry.register(
                ArcadeBlockEntities.SEAT_MARKER.get(),
                new ArcadeSeatMarkerBlueprintMapper()
        );

        SableBlueprintEventRegistry.register(
                ArcadeSeatMarkerBlueprintEvent.INSTANCE
        );

        registered = true;

        TaovArcade.LOGGER.info(
                "Registered Arcade seat marker blueprint compatibility"
        );
    }
}
