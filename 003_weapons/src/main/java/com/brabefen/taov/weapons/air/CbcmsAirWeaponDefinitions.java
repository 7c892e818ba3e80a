/*
 * Registers the cbcmoreshells air weapon definitions, one for each projectile recipe, each with a
 * display name, a role, a family and lookup aliases. Each definition id and its recipe id are
 * built from paths through CbcmsAirProjectileRecipes.id, so they share the cbcmoreshells
 * namespace. Every definition here gets the standard mount defaults and a source naming
 * cbcmoreshells and the definition's own id.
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

public final class CbcmsAirWeaponDefinitions {

    private CbcmsAirWeaponDefinitions() {
    }

    /**
     * In every entry the definition path and the recipe path are the same string, and the recipe
     * path has to match one registered by CbcmsAirProjectileRecipes to resolve. Aliases such as
     * "HE_ROCKET" mirror the recipe aliases, so a name finds both the weapon and its projectile.
     */
    public static void register() {
        register("aphe_rocket", "APHE Rocket", AirWeaponRole.ROCKET, AirWeaponFamily.RACKED_ROCKET, "aphe_rocket", "APHE_ROCKET", "cbcms:aphe_rocket");
        register("he_rocket", "HE Rocket", AirWeaponRole.ROCKET, AirWeaponFamily.RACKED_ROCKET, "he_rocket", "HE_ROCKET", "he_rocket", "cbcms:he_rocket");
        register("aphe_bomb", "APHE Bomb", AirWeaponRole.BOMB, AirWeaponFamily.RACKED_BOMB, "aphe_bomb", "APHE_BOMB");
        register("he_bomb", "HE Bomb", AirWeaponRole.BOMB, AirWeaponFamily.RACKED_BOMB, "he_bomb", "HE_BOMB");
        register("racked_torpedo", "Racked Torpedo", AirWeaponRole.TORPEDO, AirWeaponFamily.RACKED_TORPEDO, "racked_torpedo", "TORPEDO", "torpedo");
        register("aphe_bouncer", "APHE Bouncer", AirWeaponRole.BOUNCER, AirWeaponFamily.BOUNCING_BOMB, "aphe_bouncer", "APHE_BOUNCER", "cbcmoreshells:aphe_bouncing_bomb");
        register("he_bouncer", "HE Bouncer", AirWeaponRole.BOUNCER, AirWeaponFamily.BOUNCING_BOMB, "he_bouncer", "HE_BOUNCER", "cbcmoreshells:he_bouncing_bomb");
        register("extended_ap_shot", "Extended AP Shot", AirWeaponRole.DUAL_CANNON, AirWeaponFamily.DUAL_CANNON, "extended_ap_shot", "E_AP");
        register("normal_ap_shell", "Normal AP Shell", AirWeaponRole.DUAL_CANNON, AirWeaponFamily.DUAL_CANNON, "normal_ap_shell", "N_AP");
        register("normal_ap_shot", "Normal AP Shot", AirWeaponRole.DUAL_CANNON, AirWeaponFamily.DUAL_CANNON, "normal_ap_shot", "N_AP_SHOT");
        register("normal_he_shell", "Normal HE Shell", AirWeaponRole.DUAL_CANNON, AirWeaponFamily.DUAL_CANNON, "normal_he_shell", "N_HE");
        register("normal_sap_shell", "Normal SAP Shell", AirWeaponRole.DUAL_CANNON, AirWeaponFamily.DUAL_CANNON, "normal_sap_shell", "N_SAP");
    }

    private static void register(
            @NotNull String id,
            @NotNull String displayName,
            @NotNull AirWeaponRole role,
            @NotNull AirWeaponFamily family,
            @NotNull String recipeId,
            String... aliases
    ) {
        ResourceLocation definitionId = CbcmsAirProjectileRecipes.id(id);
        // The definition id is built once and reused for both the definition and its source, so
        // the two always agree.
        AirWeaponDefinitionRegistry.INSTANCE.register(
                AirWeaponDefinition.of(
                        definitionId,
                        displayName,
                        role,
                        family,
                        CbcmsAirProjectileRecipes.id(recipeId),
                        AirWeaponMountDefaults.standard(),
                        new AirWeaponSource("cbcmoreshells", definitionId)
                ),
                aliases
        );
    }
}
