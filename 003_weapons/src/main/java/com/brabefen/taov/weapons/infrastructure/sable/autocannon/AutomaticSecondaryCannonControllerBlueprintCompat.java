/*
 * Registers the blueprint mapper for the automatic secondary cannon controller block entity type
 * with the Sable registry. The static flag makes repeated calls no-ops, and the type is resolved
 * through get(), so the registry entry must exist first.
 */
package com.brabefen.taov.weapons.infrastructure.sable.autocannon;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class AutomaticSecondaryCannonControllerBlueprintCompat {
    private static boolean registered;

    private AutomaticSecondaryCannonControllerBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.AUTOMATIC_SECONDARY_CANNON_CONTROLLER.get(),
                new AutomaticSecondaryCannonControllerBlueprintMapper()
        );
        // Set only after registration succeeds, so if that call throws, a later register call
        // tries again.
        registered = true;
        TaovWeapons.LOGGER.info("Registered automatic secondary cannon controller blueprint compatibility");
    }
}
