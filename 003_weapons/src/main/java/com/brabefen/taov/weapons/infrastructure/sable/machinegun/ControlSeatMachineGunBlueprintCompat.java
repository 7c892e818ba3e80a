/*
 * Registers, once per process, the control seat machine gun block mapper together with the
 * blueprint event that pulls linked seats into a save. The static flag turns later calls into
 * no-ops.
 */
package com.brabefen.taov.weapons.infrastructure.sable.machinegun;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEventRegistry;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

public final class ControlSeatMachineGunBlueprintCompat {

    private static boolean registered;

    private ControlSeatMachineGunBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        SableBlueprintMapperRegistry.register(
                TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get(),
                new ControlSeatMachineGunBlueprintMapper()
        );
        // The event grows the saved bounds to cover each linked seat, so that the mapper's
        // blockRef lookup can find the seat.
        SableBlueprintEventRegistry.register(ControlSeatMachineGunBlueprintEvent.INSTANCE);
        registered = true;
        TaovWeapons.LOGGER.info("Registered control seat machine gun blueprint compatibility");
    }
}
