/*
 * Registers the TAU rack's blueprint mapper for the rack block entity type and the save event that
 * widens frame bounds, guarded by a static flag so a call after a successful one does nothing.
 */
package com.brabefen.taov.weapons.infrastructure.sable.tau;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class TauRackBlueprintCompat {
    private static boolean registered;

    private TauRackBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.TAU_RACK.get(),
                new TauRackBlueprintMapper()
        );
        SableBlueprintEventRegistry.register(TauRackBlueprintEvent.INSTANCE);

        // The flag is set only after both registrations. If the event registration throws, a later
        // call registers the mapper again as well.
        registered = true;
        TaovWeapons.LOGGER.info("Registered TAU rack blueprint compatibility");
    }
}
