// Stand-in for CBC's ImpactFuzeItem: a fuze that fires on impact.
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class ImpactFuzeItem extends Item {
    public ImpactFuzeItem(Item.Properties properties) {
        super(properties);
    }
}
