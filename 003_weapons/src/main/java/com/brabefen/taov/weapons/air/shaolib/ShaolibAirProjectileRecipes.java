/*
 * Registers the shaolib-backed air projectile recipes with AirProjectileRecipeRegistry. Each
 * recipe gets an id from TaovWeapons.id plus alias strings. Rockets and bombs are fuzed recipes
 * that turn toward the barrel and have no default tracer. Both autocannon rounds skip orientation
 * and always trace. The machine gun bullet uses the same processor with both flags false. Every
 * recipe builds a fresh initializer for each request, which runs its munition template's instance
 * setup with the IF_ALREADY_LOADED chunk-load policy.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipe;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipeRegistry;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.munitions.TaovMunitionPropertyTypes;
import com.brabefen.taov.weapons.munitions.TaovMunitionsProjectiles;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ShaolibAirProjectileRecipes {
    private ShaolibAirProjectileRecipes() {
    }

    /**
     * Seven recipes in total; the fuzed ones each get an upper-case constant alias and two
     * namespaced ids as aliases.
     */
    public static void register() {
        register(
                fuzed(
                        "aphe_rocket",
                        TaovMunitionsProjectiles.APHE_ROCKET,
                        TaovMunitionPropertyTypes.APHE_ROCKET,
                        TaovMunitionsProjectiles.APHE_ROCKET_TEMPLATE,
                        true,
                        false
                ),
                "APHE_ROCKET",
                "cbcms:aphe_rocket",
                "cbcmoreshells:aphe_rocket"
        );

        register(
                fuzed(
                        "he_rocket",
                        TaovMunitionsProjectiles.HE_ROCKET,
                        TaovMunitionPropertyTypes.HE_ROCKET,
                        TaovMunitionsProjectiles.HE_ROCKET_TEMPLATE,
                        true,
                        false
                ),
                "HE_ROCKET",
                "cbcms:he_rocket",
                "cbcmoreshells:he_rocket"
        );

        register(
                fuzed(
                        "aphe_bomb",
                        TaovMunitionsProjectiles.APHE_BOMB,
                        TaovMunitionPropertyTypes.APHE_BOMB,
                        TaovMunitionsProjectiles.APHE_BOMB_TEMPLATE,
                        true,
                        false
                ),
                "APHE_BOMB",
                "cbcms:aphe_bomb",
                "cbcmoreshells:aphe_bomb"
        );

        register(
                fuzed(
                        "he_bomb",
                        TaovMunitionsProjectiles.HE_BOMB,
                        TaovMunitionPropertyTypes.HE_BOMB,
                        TaovMunitionsProjectiles.HE_BOMB_TEMPLATE,
                        true,
                        false
                ),
                "HE_BOMB",
                "cbcms:he_bomb",
                "cbcmoreshells:he_bomb"
        );

        // Unlike the fuzed recipes, the machine gun's aliases include the bare "machine_gun"
        // instead of a second namespaced id.
        register(
                machineGun(),
                "MACHINE_GUN_BULLET",
                "machine_gun",
                "createbigcannons:machine_gun_bullet"
        );

        register(
                fuzed(
                        "ap_autocannon",
                        TaovMunitionsProjectiles.AP_AUTOCANNON,
                        TaovMunitionPropertyTypes.AP_AUTOCANNON,
                        TaovMunitionsProjectiles.AP_AUTOCANNON_TEMPLATE,
                        false,
                        true
                ),
                "AP_AUTOCANNON",
                "cbc:ap_autocannon",
                "createbigcannons:ap_autocannon"
        );

        // Flak passes FLAK_AUTOCANNON_TEMPLATE.projectile() where the other fuzed recipes pass
        // their template constant directly, since fuzed takes a
        // MunitionProjectileTemplateSettings.
        register(
                fuzed(
                        "flak_autocannon",
                        TaovMunitionsProjectiles.FLAK_AUTOCANNON,
                        TaovMunitionPropertyTypes.FLAK_AUTOCANNON,
                        TaovMunitionsProjectiles.FLAK_AUTOCANNON_TEMPLATE.projectile(),
                        false,
                        true
                ),
                "FLAK_AUTOCANNON",
                "cbc:flak_autocannon",
                "createbigcannons:flak_autocannon"
        );
    }

    @NotNull
    public static ResourceLocation id(@NotNull String path) {
        // Recipe ids share the weapons module's namespace through TaovWeapons.id.
        return TaovWeapons.id(path);
    }

    /**
     * Aliases are handed to the registry exactly as written, with no changes to case or namespace.
     */
    private static void register(@NotNull AirProjectileRecipe recipe, String... aliases) {
        AirProjectileRecipeRegistry.INSTANCE.register(recipe, aliases);
    }

    @NotNull
    private static <S extends ProjectileServerState, P extends MunitionProperties> AirProjectileRecipe fuzed(
            @NotNull String id,
            @NotNull ProjectileType<S> type,
            @NotNull MunitionPropertyType<P> propertyType,
            @NotNull MunitionProjectileTemplateSettings<P> template,
            boolean orientToBarrel,
            boolean tracer
    ) {
        // The factory lambda runs on each fire request and builds a new fuzedShell processor every
        // time. template.instanceInitializer is also called inside the per-projectile consumer, so
        // each spawn gets its own instance initializer.
        return new ShaolibAirProjectileRecipe<>(
                id(id),
                type,
                propertyType,
                request -> ShaolibAirProjectileRecipe.initializer(
                        request,
                        projectile -> template.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED).accept(projectile),
                        ShaolibAirProjectileProcessors.fuzedShell(orientToBarrel, tracer)
                )
        );
    }

    @NotNull
    private static AirProjectileRecipe machineGun() {
        // Even with both flags false, fuzedShell still fits a fuze when the spawned state is a
        // FuzedMunitionState and the config or payload supplies a fuze item.
        return new ShaolibAirProjectileRecipe<>(
                id("machine_gun_bullet"),
                TaovMunitionsProjectiles.MACHINE_GUN_BULLET,
                TaovMunitionPropertyTypes.MACHINE_GUN_BULLET,
                request -> ShaolibAirProjectileRecipe.initializer(
                        request,
                        projectile -> TaovMunitionsProjectiles.MACHINE_GUN_BULLET_TEMPLATE.projectile()
                                .instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED)
                                .accept(projectile),
                        ShaolibAirProjectileProcessors.fuzedShell(false, false)
                )
        );
    }
}
