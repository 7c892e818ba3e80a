/*
 * Registers the scope blueprint mapper for the scope block entity type with the Sable mapper
 * registry, at most once while the registered flag stays set.
 */
package com.brabefen.taov.weapons.infrastructure.sable.scope;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class ScopeBlueprintCompat {
    private static boolean registered;

    private ScopeBlueprintCompat() {
    }

    /**
     * Synchronized on the class, so the flag check and the flag set cannot interleave between
     * threads. The flag is set only after the registry call returns, so a registration that throws
     * leaves it unset and a later call tries again.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }

        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.SCOPE.get(),
                new ScopeBlueprintMapper()
        );

        registered = true;
        TaovWeapons.LOGGER.info("Registered Scope blueprint compatibility");
    }
}
