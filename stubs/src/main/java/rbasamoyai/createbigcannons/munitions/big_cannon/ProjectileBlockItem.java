// Stand-in for CBC's ProjectileBlockItem: the item form of a projectile block.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ProjectileBlockItem extends BlockItem {
    public ProjectileBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
