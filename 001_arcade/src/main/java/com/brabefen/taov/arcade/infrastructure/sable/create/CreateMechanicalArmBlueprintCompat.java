/*
 * Registers the mechanical arm blueprint mapper in the Sable blueprint mapper registry for
 * Create's mechanical arm block entity type. The static flag makes every call after the first
 * completed one return without registering or logging again.
 */
package com.brabefen.taov.arcade.infrastructure.sable.create;

import com.simibubi.create.AllBlockEntityTypes;
import com.brabefen.taov.arcade.TaovArcade;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class CreateMechanicalArmBlueprintCompat {
    private static boolean registered;

    private CreateMechanicalArmBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        SableBlueprintMapperRegistry.register(AllBlockEntityTypes.MECHANICAL_ARM.get(), new CreateMechanicalArmBlueprintMapper());
        registered = true;
        TaovArcade.LOGGER.info("Registered Create mechanical arm blueprint compatibility");
    }
}
