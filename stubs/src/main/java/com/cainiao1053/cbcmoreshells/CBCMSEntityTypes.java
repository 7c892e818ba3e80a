// Stand-in for CBC More Shells' CBCMSEntityTypes: its projectile entity types, registered when this class loads.
package com.cainiao1053.cbcmoreshells;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.FuzedDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.normal_ap_shell.NormalAPShellProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractBouncingProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.AbstractRackedRocketProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.FuzedRackedProjectile;
import com.cainiao1053.cbcmoreshells.munitions.racked_projectile.racked_torpedo.RackedTorpedoProjectile;
import com.tterrag.registrate.util.entry.RegistryEntry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class CBCMSEntityTypes {
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractRackedRocketProjectile>> APHE_ROCKET = register("aphe_rocket", AbstractRackedRocketProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractRackedRocketProjectile>> HE_ROCKET = register("he_rocket", AbstractRackedRocketProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<FuzedRackedProjectile>> APHE_BOMB = register("aphe_bomb", FuzedRackedProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<FuzedRackedProjectile>> HE_BOMB = register("he_bomb", FuzedRackedProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<RackedTorpedoProjectile>> RACKED_TORPEDO = register("racked_torpedo", RackedTorpedoProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractBouncingProjectile>> APHE_BOUNCING_BOMB = register("aphe_bouncing_bomb", AbstractBouncingProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractBouncingProjectile>> HE_BOUNCING_BOMB = register("he_bouncing_bomb", AbstractBouncingProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractDualCannonProjectile>> EXTENDED_AP_SHOT = register("extended_ap_shot", AbstractDualCannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<NormalAPShellProjectile>> NORMAL_AP_SHELL = register("normal_ap_shell", NormalAPShellProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<AbstractDualCannonProjectile>> NORMAL_AP_SHOT = register("normal_ap_shot", AbstractDualCannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<FuzedDualCannonProjectile>> NORMAL_HE_SHELL = register("normal_he_shell", FuzedDualCannonProjectile::new);
    public static final RegistryEntry<EntityType<?>, EntityType<FuzedDualCannonProjectile>> NORMAL_SAP_SHELL = register("normal_sap_shell", FuzedDualCannonProjectile::new);

    private CBCMSEntityTypes() {
    }

    private static <T extends Entity> RegistryEntry<EntityType<?>, EntityType<T>> register(String name, EntityType.EntityFactory<T> factory) {
        EntityType<T> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("cbcmoreshells", name),
                EntityType.Builder.of(factory, MobCategory.MISC).build(name));
        return new RegistryEntry<>(() -> type);
    }
}
