/*
 * Registers the player cannon controller blueprint mapper with the Sable mapper registry. The
 * static flag makes repeat calls return without registering twice.
 */
package com.brabefen.taov.weapons.infrastructure.sable.playercannon;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class PlayerCannonControllerBlueprintCompat {

    private static boolean registered;

    private PlayerCannonControllerBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.PLAYER_CANNON_CONTROLLER.get(),
                new PlayerCannonControllerBlueprintMapper()
        );
        // The flag is set only after the registry call succeeds, so a call that throws can be
        // retried.
        registered = true;
        TaovWeapons.LOGGER.info("Registered player cannon controller blueprint compatibility");
    }
}
