/*
 * Registers the Hellfire rack blueprint mapper with the Sable mapper registry once per process. A
 * static flag makes any later call to register return without registering again.
 */
package com.brabefen.taov.weapons.infrastructure.sable.hellfire;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class HellFireRackBlueprintCompat {

    private static boolean registered;

    private HellFireRackBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.HELLFIRE_RACK.get(),
                new HellFireRackBlueprintMapper()
        );
        // The flag is set only after the registry call returns, so if that call throws, a later
        // call tries again.
        registered = true;
        TaovWeapons.LOGGER.info("Registered Hellfire rack blueprint compatibility");
    }
}
