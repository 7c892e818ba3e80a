package com.brabefen.taov.weapons.content.dynamicmunition;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.munitions.FuzedProjectileBlockItem;

/**
 * Item of the NBT APHE shell. New stacks carry the default dynamic munition spec, so the spec can
 * be read and edited before the shell is ever loaded.
 */
public class DynamicCbcmsApheBlockItem extends FuzedProjectileBlockItem {
    public DynamicCbcmsApheBlockItem(@NotNull Block block, @NotNull Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public @NotNull ItemStack getDefaultInstance() {
        ItemStack stack = super.getDefaultInstance();
        DynamicMunitionItemSupport.injectDefaultsIfMissing(stack, DynamicMunitionDefaults::cbcmsAphe);
        return stack;
    }
}
