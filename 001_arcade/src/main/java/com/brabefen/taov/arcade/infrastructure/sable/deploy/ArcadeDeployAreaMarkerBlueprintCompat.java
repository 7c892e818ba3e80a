/*
 * Registers the deploy area marker blueprint mapper in the Sable blueprint mapper registry for the
 * arcade's deploy area marker block entity type. The static flag turns every call after the first
 * completed one into a no-op.
 */
package com.brabefen.taov.arcade.infrastructure.sable.deploy;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class ArcadeDeployAreaMarkerBlueprintCompat {
    private static boolean registered;

    private ArcadeDeployAreaMarkerBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        SableBlueprintMapperRegistry.register(ArcadeBlockEntities.DEPLOY_AREA_MARKER.get(), new ArcadeDeployAreaMarkerBlueprintMapper());
        registered = true;
        TaovArcade.LOGGER.info("Registered Arcade deploy area marker blueprint compatibility");
    }
}
