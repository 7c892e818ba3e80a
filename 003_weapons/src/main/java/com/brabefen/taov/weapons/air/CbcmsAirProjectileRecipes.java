/*
 * Registers the cbcmoreshells projectile recipes that air weapons use to spawn entities. Each
 * register call pairs an entity type supplier, a munition properties handler and a per-family
 * processor into an EntityTypeAirProjectileRecipe, then adds it to the shared recipe registry
 * together with alternative lookup names. The typed helper methods tie each entity type to the
 * projectile base class its processor is wrapped for. register is meant to run once per registry,
 * and id is also used by the weapon definitions so that definition recipe ids match the ids made
 * here.
 */
package com.brabefen.taov.weapons.air;

import com.cainiao1053.cbcmoreshells.CBCMSEntityTypes;
import com.cainiao1053.cbcmoreshells.index.CBCMSMunitionPropertiesHandlers;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractBouncingProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractRackedRocketProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.FuzedRackedProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.racked_torpedo.RackedTorpedoProjectile;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipe;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipeRegistry;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.munitions.config.EntityPropertiesTypeHandler;

public final class CbcmsAirProjectileRecipes {

    /**
     * All recipe ids share this namespace, so for example the path "he_rocket" becomes
     * cbcmoreshells:he_rocket.
     */
    private static final String NS = "cbcmoreshells";

    private CbcmsAirProjectileRecipes() {
    }

    public static void register() {
        // The entity type is passed as a method reference, so get is called only when the recipe
        // asks for the type, not while registering. The strings after the recipe are aliases, not
        // ids.
        register(
                rackedRocket("aphe_rocket", CBCMSEntityTypes.APHE_ROCKET::get, CBCMSMunitionPropertiesHandlers.RACKED_ROCKET),
                "cbcms:aphe_rocket",
                "APHE_ROCKET"
        );
        register(
                rackedRocket("he_rocket", CBCMSEntityTypes.HE_ROCKET::get, CBCMSMunitionPropertiesHandlers.RACKED_ROCKET),
                "cbcms:he_rocket",
                "HE_ROCKET",
                "he_rocket"
        );
        register(
                fuzedRacked("aphe_bomb", CBCMSEntityTypes.APHE_BOMB::get, CBCMSMunitionPropertiesHandlers.RACKED_PROJECTILE),
                "cbcms:aphe_bomb",
                "APHE_BOMB"
        );
        register(
                fuzedRacked("he_bomb", CBCMSEntityTypes.HE_BOMB::get, CBCMSMunitionPropertiesHandlers.RACKED_PROJECTILE),
                "cbcms:he_bomb",
                "HE_BOMB"
        );
        register(
                torpedo("racked_torpedo", CBCMSEntityTypes.RACKED_TORPEDO::get, CBCMSMunitionPropertiesHandlers.RACKED_TORPEDO),
                "cbcms:racked_torpedo",
                "torpedo",
                "TORPEDO"
        );
        // The bouncer recipe paths differ from the entity names, so the full bouncing_bomb names
        // are added as aliases to let either form resolve.
        register(
                bouncer("aphe_bouncer", CBCMSEntityTypes.APHE_BOUNCING_BOMB::get, CBCMSMunitionPropertiesHandlers.RACKED_PROJECTILE),
                "cbcms:aphe_bouncer",
                "cbcmoreshells:aphe_bouncing_bomb",
                "APHE_BOUNCER"
        );
        register(
                bouncer("he_bouncer", CBCMSEntityTypes.HE_BOUNCING_BOMB::get, CBCMSMunitionPropertiesHandlers.RACKED_PROJECTILE),
                "cbcms:he_bouncer",
                "cbcmoreshells:he_bouncing_bomb",
                "HE_BOUNCER"
        );
        // All five dual cannon shells share one properties handler and one processor, and differ
        // only in entity type and aliases.
        register(
                dualCannon("extended_ap_shot", CBCMSEntityTypes.EXTENDED_AP_SHOT::get, CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES),
                "cbcms:extended_ap_shot",
                "E_AP"
        );
        register(
                dualCannon("normal_ap_shell", CBCMSEntityTypes.NORMAL_AP_SHELL::get, CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES),
                "cbcms:normal_ap_shell",
                "N_AP"
        );
        register(
                dualCannon("normal_ap_shot", CBCMSEntityTypes.NORMAL_AP_SHOT::get, CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES),
                "cbcms:normal_ap_shot",
                "N_AP_SHOT"
        );
        register(
                dualCannon("normal_he_shell", CBCMSEntityTypes.NORMAL_HE_SHELL::get, CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES),
                "cbcms:normal_he_shell",
                "N_HE"
        );
        register(
                dualCannon("normal_sap_shell", CBCMSEntityTypes.NORMAL_SAP_SHELL::get, CBCMSMunitionPropertiesHandlers.DUAL_CANNON_PROPERTIES),
                "cbcms:normal_sap_shell",
                "N_SAP"
        );
    }

    /**
     * The weapon definitions build both their own ids and their recipe references with this, so
     * changing the namespace moves both together.
     */
    public static @NotNull ResourceLocation id(@NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath(NS, path);
    }

    /**
     * The varargs aliases go to the registry unchanged; what it does with duplicate or clashing
     * aliases is decided there.
     */
    private static void register(@NotNull AirProjectileRecipe recipe, String... aliases) {
        AirProjectileRecipeRegistry.INSTANCE.register(recipe, aliases);
    }

    /**
     * The bound on T matches the class given to wrap, so an entity type of an unrelated projectile
     * class fails to compile here instead of reaching the processor. Both the APHE and HE rockets
     * use this helper with the ROCKET processor.
     */
    private static <T extends AbstractRackedRocketProjectile> @NotNull AirProjectileRecipe rackedRocket(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        return recipe(
                id,
                type,
                handler,
                AirProjectileProcessor.wrap(AbstractRackedRocketProjectile.class, CbcAirProjectileProcessors.ROCKET)
        );
    }

    /**
     * Used by the APHE and HE bombs with the fuzed racked processor.
     */
    private static <T extends FuzedRackedProjectile> @NotNull AirProjectileRecipe fuzedRacked(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        return recipe(
                id,
                type,
                handler,
                AirProjectileProcessor.wrap(FuzedRackedProjectile.class, CbcAirProjectileProcessors.FUZED_RACKED)
        );
    }

    /**
     * Used by the single racked torpedo entry.
     */
    private static <T extends RackedTorpedoProjectile> @NotNull AirProjectileRecipe torpedo(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        return recipe(
                id,
                type,
                handler,
                AirProjectileProcessor.wrap(RackedTorpedoProjectile.class, CbcAirProjectileProcessors.TORPEDO)
        );
    }

    /**
     * Used by both bouncing bomb entries with the BOUNCER processor.
     */
    private static <T extends AbstractBouncingProjectile> @NotNull AirProjectileRecipe bouncer(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        return recipe(id, type, handler, AirProjectileProcessor.wrap(AbstractBouncingProjectile.class, CbcAirProjectileProcessors.BOUNCER));
    }

    private static <T extends AbstractDualCannonProjectile> @NotNull AirProjectileRecipe dualCannon(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler
    ) {
        return recipe(
                id,
                type,
                handler,
                AirProjectileProcessor.wrap(AbstractDualCannonProjectile.class, CbcAirProjectileProcessors.DUAL_CANNON)
        );
    }

    /**
     * This is the only place where a short path becomes a namespaced recipe id, so every recipe in
     * this class lives under the cbcmoreshells namespace.
     */
    private static <T extends Projectile> @NotNull AirProjectileRecipe recipe(
            @NotNull String id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> handler,
            @NotNull AirProjectileProcessor.GenericProcessor processor
    ) {
        return new EntityTypeAirProjectileRecipe<>(id(id), type, handler, processor);
    }
}
