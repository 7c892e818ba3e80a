/*
 * Registers the gun ammo blueprint mapper with the Sable registry at most once per run, since the
 * static flag turns later calls into no-ops. The type comes from get(), so its registry entry must
 * already exist.
 */
package com.brabefen.taov.weapons.infrastructure.sable.gun;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class GunAmmoBlueprintCompat {
    private static boolean registered;

    private GunAmmoBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.GUN_AMMO.get(),
                new GunAmmoBlueprintMapper()
        );
        registered = true;
        TaovWeapons.LOGGER.info("Registered gun ammo blueprint compatibility");
    }
}
