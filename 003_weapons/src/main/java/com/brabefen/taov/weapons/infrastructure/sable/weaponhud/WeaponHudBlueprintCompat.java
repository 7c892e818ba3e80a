/*
 * Installs the HUD binding mapper on a fixed set of block entity types: this mod's weapons, scope
 * and info display, plus two Create Big Cannons mount types. A type that already has a mapper gets
 * a composite that runs the existing one first and the HUD mapper second. register() calls get()
 * on each type holder, so it needs those types to be available.
 */
package com.brabefen.taov.weapons.infrastructure.sable.weaponhud;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.index.CBCBlockEntities;

public final class WeaponHudBlueprintCompat {
    /**
     * Guard against a second call: without it, each type would be wrapped again, giving a
     * composite of (previous composite, HUD mapper) and running the HUD mapper twice.
     */
    private static boolean registered;

    private WeaponHudBlueprintCompat() {
    }

    public static void register() {
        if (registered) {
            return;
        }

        // One instance is shared by every type; the mapper holds only constant keys.
        final WeaponHudBindingBlueprintMapper hudMapper = new WeaponHudBindingBlueprintMapper();
        register(TaovWeaponBlockEntities.MACHINE_GUN.get(), hudMapper);
        register(TaovWeaponBlockEntities.GUN.get(), hudMapper);
        register(TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get(), hudMapper);
        register(TaovWeaponBlockEntities.ROCKET_POD.get(), hudMapper);
        register(TaovWeaponBlockEntities.ROCKET_RACK.get(), hudMapper);
        register(TaovWeaponBlockEntities.HELLFIRE_RACK.get(), hudMapper);
        register(TaovWeaponBlockEntities.TAU_RACK.get(), hudMapper);
        register(TaovWeaponBlockEntities.SMOKE_LAUNCHER.get(), hudMapper);
        register(TaovWeaponBlockEntities.HELLFIRE_DIRECTOR.get(), hudMapper);
        register(TaovWeaponBlockEntities.SCOPE.get(), hudMapper);
        register(TaovWeaponBlockEntities.INFO_DISPLAYER.get(), hudMapper);
        register(CBCBlockEntities.CANNON_MOUNT.get(), hudMapper);
        register(CBCBlockEntities.FIXED_CANNON_MOUNT.get(), hudMapper);
        registered = true;
        TaovWeapons.LOGGER.info("Registered Weapon HUD blueprint compatibility");
    }

    private static void register(final BlockEntityType<?> type, final SableBlueprintBlockMapper hudMapper) {
        final SableBlueprintBlockMapper existing = SableBlueprintMapperRegistry.get(type);
        // Replaces the registry entry; the old mapper is kept inside the composite rather than
        // lost.
        SableBlueprintMapperRegistry.register(type, existing == null ? hudMapper : new CompositeMapper(List.of(existing, hudMapper)));
    }

    /**
     * Runs each delegate in list order. save threads each delegate's output into the next, so with
     * (existing, hud) the HUD mapper adds its marker and seat list to the tag existing produced,
     * and a null from existing stays null. The before and after load hooks pass the same tag to
     * every delegate.
     */
    private record CompositeMapper(List<SableBlueprintBlockMapper> delegates) implements SableBlueprintBlockMapper {
        @Override
        public @Nullable CompoundTag save(final BlueprintBlockSaveContext context, final @Nullable CompoundTag defaultTag) {
            CompoundTag result = defaultTag;
            for (SableBlueprintBlockMapper delegate : delegates) {
                result = delegate.save(context, result);
            }
            return result;
        }

        @Override
        public void beforeLoadBlockEntity(final BlueprintBlockPlaceContext context, final CompoundTag tag) {
            delegates.forEach(delegate -> delegate.beforeLoadBlockEntity(context, tag));
        }

        @Override
        public void afterLoadBlockEntity(final BlueprintBlockPlaceContext context, final BlockEntity blockEntity, final CompoundTag loadedTag) {
            delegates.forEach(delegate -> delegate.afterLoadBlockEntity(context, blockEntity, loadedTag));
        }
    }
}
