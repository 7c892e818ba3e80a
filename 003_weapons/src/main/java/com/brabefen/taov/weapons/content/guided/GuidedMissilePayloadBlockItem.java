/*
 * Block item for the guided missile payload that takes all of its item behaviour from the fuzed
 * projectile block item and adds nothing of its own.
 */
package com.brabefen.taov.weapons.content.guided;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import rbasamoyai.createbigcannons.munitions.FuzedProjectileBlockItem;

public class GuidedMissilePayloadBlockItem extends FuzedProjectileBlockItem {
    public GuidedMissilePayloadBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
