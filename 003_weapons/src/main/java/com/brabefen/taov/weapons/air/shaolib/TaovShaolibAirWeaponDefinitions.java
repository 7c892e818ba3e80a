/*
 * Registers seven air weapon definitions with the shared AirWeaponDefinitionRegistry singleton.
 * The public register lists each weapon's short id, display name, role, family, recipe key and
 * alias strings. The private helper turns these into one AirWeaponDefinition: it namespaces the id
 * through TaovWeapons.id, resolves the recipe key through ShaolibAirProjectileRecipes.id, applies
 * the standard mount defaults and records "taov_weapons" as the source. Aliases are passed to the
 * registry exactly as written.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.taov.core.airweapon.definition.AirWeaponDefinition;
import com.brabefen.taov.core.airweapon.definition.AirWeaponDefinitionRegistry;
import com.brabefen.taov.core.airweapon.identity.AirWeaponFamily;
import com.brabefen.taov.core.airweapon.identity.AirWeaponRole;
import com.brabefen.taov.core.airweapon.identity.AirWeaponSource;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountDefaults;
import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class TaovShaolibAirWeaponDefinitions {
    private TaovShaolibAirWeaponDefinitions() {
    }

    /**
     * In each row the first string is both the definition id and the recipe key. The rest are
     * aliases: an upper-case form and namespaced forms such as "cbcms:aphe_rocket" or
     * "createbigcannons:ap_autocannon".
     */
    public static void register() {
        register("aphe_rocket", "APHE Rocket", AirWeaponRole.ROCKET, AirWeaponFamily.RACKED_ROCKET, "aphe_rocket", "APHE_ROCKET", "cbcms:aphe_rocket", "cbcmoreshells:aphe_rocket");
        register("he_rocket", "HE Rocket", AirWeaponRole.ROCKET, AirWeaponFamily.RACKED_ROCKET, "he_rocket", "HE_ROCKET", "cbcms:he_rocket", "cbcmoreshells:he_rocket");
        register("aphe_bomb", "APHE Bomb", AirWeaponRole.BOMB, AirWeaponFamily.RACKED_BOMB, "aphe_bomb", "APHE_BOMB", "cbcms:aphe_bomb", "cbcmoreshells:aphe_bomb");
        register("he_bomb", "HE Bomb", AirWeaponRole.BOMB, AirWeaponFamily.RACKED_BOMB, "he_bomb", "HE_BOMB", "cbcms:he_bomb", "cbcmoreshells:he_bomb");
        // Unlike the other rows, one alias here is the bare "machine_gun" with no namespace. It is
        // forwarded unchanged like every other alias.
        register("machine_gun_bullet", "Machine Gun Bullet", AirWeaponRole.AUTOCANNON, AirWeaponFamily.AUTOCANNON, "machine_gun_bullet", "MACHINE_GUN_BULLET", "machine_gun", "createbigcannons:machine_gun_bullet");
        register("ap_autocannon", "AP Autocannon", AirWeaponRole.AUTOCANNON, AirWeaponFamily.AUTOCANNON, "ap_autocannon", "AP_AUTOCANNON", "cbc:ap_autocannon", "createbigcannons:ap_autocannon");
        register("flak_autocannon", "Flak Autocannon", AirWeaponRole.AUTOCANNON, AirWeaponFamily.AUTOCANNON, "flak_autocannon", "FLAK_AUTOCANNON", "cbc:flak_autocannon", "createbigcannons:flak_autocannon");
    }

    /**
     * recipeId is a short key that only becomes a full recipe id through
     * ShaolibAirProjectileRecipes.id. aliases may be empty, since it is a varargs parameter.
     */
    private static void register(
            @NotNull String id,
            @NotNull String displayName,
            @NotNull AirWeaponRole role,
            @NotNull AirWeaponFamily family,
            @NotNull String recipeId,
            String... aliases
    ) {
        // The same namespaced id serves as the definition's id and as the id inside its
        // AirWeaponSource, so the source points back at this definition.
        ResourceLocation definitionId = TaovWeapons.id(id);
        AirWeaponDefinitionRegistry.INSTANCE.register(
                AirWeaponDefinition.of(
                        definitionId,
                        displayName,
                        role,
                        family,
                        ShaolibAirProjectileRecipes.id(recipeId),
                        AirWeaponMountDefaults.standard(),
                        new AirWeaponSource("taov_weapons", definitionId)
                ),
                aliases
        );
    }
}
