/*
 * Registers air weapon definitions for the same six munitions that CbcAirProjectileRecipes
 * registers. Each definition has a display name, a role and family (autocannon or cannon), a
 * recipe id in the createbigcannons namespace, standard mount defaults and a source entry naming
 * createbigcannons, plus lookup aliases.
 */
package com.brabefen.taov.weapons.air;

import com.brabefen.taov.core.airweapon.definition.AirWeaponDefinition;
import com.brabefen.taov.core.airweapon.definition.AirWeaponDefinitionRegistry;
import com.brabefen.taov.core.airweapon.identity.AirWeaponFamily;
import com.brabefen.taov.core.airweapon.identity.AirWeaponRole;
import com.brabefen.taov.core.airweapon.identity.AirWeaponSource;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountDefaults;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class CbcAirWeaponDefinitions {
    private CbcAirWeaponDefinitions() {
    }

    public static void register() {
        // Autocannon definitions carry both the upper-case and the "cbc:" alias. The four big
        // cannon definitions below carry only the upper-case one.
        register("flak_autocannon", "Flak Autocannon", AirWeaponRole.AUTOCANNON, AirWeaponFamily.AUTOCANNON, "flak_autocannon", "FLAK_AUTOCANNON", "cbc:flak_autocannon");
        register("ap_autocannon", "AP Autocannon", AirWeaponRole.AUTOCANNON, AirWeaponFamily.AUTOCANNON, "ap_autocannon", "AP_AUTOCANNON", "cbc:ap_autocannon");

        register("ap_shell", "AP Shell", AirWeaponRole.CANNON, AirWeaponFamily.BIG_CANNON, "ap_shell", "AP_SHELL");
        register("he_shell", "HE Shell", AirWeaponRole.CANNON, AirWeaponFamily.BIG_CANNON, "he_shell", "HE_SHELL");
        register("solid_shot", "Solid Shot", AirWeaponRole.CANNON, AirWeaponFamily.BIG_CANNON, "solid_shot", "SOLID_SHOT");
        register("ap_shot", "AP Shot", AirWeaponRole.CANNON, AirWeaponFamily.BIG_CANNON, "ap_shot", "AP_SHOT");
    }

    private static void register(
            @NotNull String id,
            @NotNull String displayName,
            @NotNull AirWeaponRole role,
            @NotNull AirWeaponFamily family,
            @NotNull String recipeId,
            String... aliases
    ) {
        // Definition and recipe ids share the createbigcannons namespace. Here each recipeId
        // equals its id, so a definition points at the recipe with the same path.
        ResourceLocation definitionId = CbcAirProjectileRecipes.id(id);
        AirWeaponDefinitionRegistry.INSTANCE.register(
                AirWeaponDefinition.of(
                        definitionId,
                        displayName,
                        role,
                        family,
                        CbcAirProjectileRecipes.id(recipeId),
                        AirWeaponMountDefaults.standard(),
                        new AirWeaponSource("createbigcannons", definitionId)
                ),
                aliases
        );
    }
}
