/*
 * Registers two projectile entity types under the "taov_weapons" namespace in a deferred register.
 * Each holder gets a type built from its projectile class's constructor, but only after register
 * has bound the register to the mod event bus.
 */
package com.brabefen.taov.weapons.registry;

import com.brabefen.taov.weapons.content.dynamicmunition.entity.DynamicCbcApheProjectile;
import com.brabefen.taov.weapons.content.dynamicmunition.entity.DynamicCbcmsApheProjectile;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class TaovWeaponEntityTypes {
    private static final DeferredRegister<EntityType<?>> TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "taov_weapons");

    /**
     * Both types use a 0.8 by 0.8 hitbox, a client tracking range of 8 chunks and a position sync
     * every tick. The name passed to build repeats the registry path.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DynamicCbcApheProjectile>> NBT_CBC_APHE =
            TYPES.register("nbt_cbc_aphe_shell", () ->
                    EntityType.Builder.<DynamicCbcApheProjectile>of(DynamicCbcApheProjectile::new, MobCategory.MISC)
                            .sized(0.8F, 0.8F)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("nbt_cbc_aphe_shell")
            );

    /**
     * The registry path, not the field name, is the entity's id, so changing this string changes
     * the id.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DynamicCbcmsApheProjectile>> NBT_CBCMS_APHE =
            TYPES.register("nbt_dual_cannon_aphe_shell", () ->
                    EntityType.Builder.<DynamicCbcmsApheProjectile>of(DynamicCbcmsApheProjectile::new, MobCategory.MISC)
                            .sized(0.8F, 0.8F)
                            .clientTrackingRange(8)
                            .updateInterval(1)
                            .build("nbt_dual_cannon_aphe_shell")
            );
    
    private TaovWeaponEntityTypes() {
    }
    
    public static void register(IEventBus eventBus) {
        TYPES.register(eventBus);
    }
}
