/*
 * Registers air projectile recipes for six Create Big Cannons munitions, two autocannon rounds and
 * four big cannon shells. Each recipe pairs a createbigcannons id, an entity type supplier and a
 * munition properties handler with a processor from CbcAirProjectileProcessors, wrapped in a type
 * check against the family base class, and is stored in the shared recipe registry under extra
 * alias strings.
 */
package com.brabefen.taov.weapons.air;

import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipe;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipeRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.index.CBCMunitionPropertiesHandlers;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.EntityPropertiesTypeHandler;

public final class CbcAirProjectileRecipes {
    private static final String NS = "createbigcannons";

    private CbcAirProjectileRecipes() {
    }

    /**
     * Each call registers an id plus two aliases, a "cbc:" prefixed name and an upper-case
     * constant name. Example: the flak round is createbigcannons:flak_autocannon, also reachable
     * as "cbc:flak_autocannon" and "FLAK_AUTOCANNON".
     */
    public static void register() {
        register(autocannon("flak_autocannon", CBCEntityTypes.FLAK_AUTOCANNON::get, CBCMunitionPropertiesHandlers.FLAK_AUTOCANNON), "cbc:flak_autocannon", "FLAK_AUTOCANNON");
        register(autocannon("ap_autocannon", CBCEntityTypes.AP_AUTOCANNON::get, CBCMunitionPropertiesHandlers.INERT_AUTOCANNON_PROJECTILE), "cbc:ap_autocannon", "AP_AUTOCANNON");

        register(bigCannon("ap_shell", CBCEntityTypes.AP_SHELL::get, CBCMunitionPropertiesHandlers.COMMON_SHELL_BIG_CANNON_PROJECTILE), "cbc:ap_shell", "AP_SHELL");
        register(bigCannon("he_shell", CBCEntityTypes.HE_SHELL::get, CBCMunitionPropertiesHandlers.COMMON_SHELL_BIG_CANNON_PROJECTILE), "cbc:he_shell", "HE_SHELL");
        register(bigCannon("solid_shot", CBCEntityTypes.SHOT::get, CBCMunitionPropertiesHandlers.INERT_BIG_CANNON_PROJECTILE), "cbc:solid_shot", "SOLID_SHOT");
        register(bigCannon("ap_shot", CBCEntityTypes.AP_SHOT::get, CBCMunitionPropertiesHandlers.INERT_BIG_CANNON_PROJECTILE), "cbc:ap_shot", "AP_SHOT");
    }

    @NotNull
    public static ResourceLocation id(@NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath(NS, path);
    }

    private static void register(@NotNull AirProjectileRecipe recipe, String... aliases) {
        AirProjectileRecipeRegistry.INSTANCE.register(recipe, aliases);
    }

    @NotNull
    private static <T extends AbstractAutocannonProjectile> AirProjectileRecipe autocannon(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        // The wrap check is against the base class, so every autocannon entity type here passes it
        // and gets the AUTOCANNON processor.
        return recipe(id, type, handler, AirProjectileProcessor.wrap(AbstractAutocannonProjectile.class, CbcAirProjectileProcessors.AUTOCANNON));
    }

    @NotNull
    private static <T extends AbstractBigCannonProjectile> AirProjectileRecipe bigCannon(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        // Same pattern for shells: any AbstractBigCannonProjectile subtype gets BIG_CANNON, which
        // applies a fuze only to fuzed shells.
        return recipe(id, type, handler, AirProjectileProcessor.wrap(AbstractBigCannonProjectile.class, CbcAirProjectileProcessors.BIG_CANNON));
    }

    @NotNull
    private static <T extends Projectile> AirProjectileRecipe recipe(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler,
            @NotNull AirProjectileProcessor.GenericProcessor processor
    ) {
        return new EntityTypeAirProjectileRecipe<>(id(id), type, handler, processor);
    }
}
