/*
 * Registers every air projectile recipe first and then every air weapon definition, at most once;
 * the synchronized method and the registered flag turn repeated or concurrent calls into no-ops.
 */
package com.brabefen.taov.weapons.air;

import com.brabefen.taov.weapons.air.shaolib.ShaolibAirProjectileRecipes;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibAirWeaponDefinitions;
import com.brabefen.taov.weapons.munitions.TaovMunitionsProjectiles;

public final class TaovAirWeaponRegistration {
    /**
     * Set only after all seven calls return, so if one of them throws, the next call runs the
     * whole sequence again from the first recipe.
     */
    private static boolean registered = false;

    private TaovAirWeaponRegistration() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }

        CbcAirProjectileRecipes.register();
        CbcmsAirProjectileRecipes.register();
        TaovMunitionsProjectiles.register();
        ShaolibAirProjectileRecipes.register();

        CbcAirWeaponDefinitions.register();
        CbcmsAirWeaponDefinitions.register();
        TaovShaolibAirWeaponDefinitions.register();

        registered = true;
    }
}
