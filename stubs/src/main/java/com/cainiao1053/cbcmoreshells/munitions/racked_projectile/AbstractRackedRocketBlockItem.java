// Stand-in for CBC More Shells' AbstractRackedRocketBlockItem: the item form of a racked rocket block.
package com.cainiao1053.cbcmoreshells.munitions.racked_projectile;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlockItem;

public class AbstractRackedRocketBlockItem extends ProjectileBlockItem {
    public AbstractRackedRocketBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
