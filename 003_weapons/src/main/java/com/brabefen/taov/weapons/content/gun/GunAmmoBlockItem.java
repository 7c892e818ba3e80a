/*
 * A block item that can be bound to a gun before placement. Only positions holding a
 * GunBlockEntity are accepted, the bound position is stored under GunAmmoBlockEntity.LINKED_GUN in
 * the GUN_AMMO block entity's item data, and the player is shown the bound coordinates.
 */
package com.brabefen.taov.weapons.content.gun;

import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.taov.weapons.content.guided.LinkedTargetRackBlockItem;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class GunAmmoBlockItem extends LinkedTargetRackBlockItem {
    public GunAmmoBlockItem(@NotNull Block block, Item.@NotNull Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean canBindTarget(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
        // A target is valid only if a GunBlockEntity sits at that position; the block state is not
        // checked.
        return level.getBlockEntity(pos) instanceof GunBlockEntity;
    }

    @Override
    protected @NotNull StateKey<BlockPos> linkedTargetStateKey() {
        return GunAmmoBlockEntity.LINKED_GUN;
    }

    @Override
    protected @NotNull BlockEntityType<?> blockEntityTypeForItemData() {
        return TaovWeaponBlockEntities.GUN_AMMO.get();
    }

    @Override
    protected @NotNull Component boundMessage(@NotNull BlockPos pos) {
        // The translation key receives the x, y and z of the bound gun as its three arguments.
        return Component.translatable("item.taov_weapons.gun_ammo.bound_gun", pos.getX(), pos.getY(), pos.getZ());
    }
}
