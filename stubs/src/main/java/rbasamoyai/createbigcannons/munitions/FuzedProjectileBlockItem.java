// Stand-in for CBC's FuzedProjectileBlockItem: the item form of a projectile block that takes a fuze (CBCDataComponents.FUZE).
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlockItem;

public class FuzedProjectileBlockItem extends ProjectileBlockItem {
    public FuzedProjectileBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
