// Stand-in for CBC's DelayedImpactFuzeItem: an impact fuze that waits its timer (CBCDataComponents.FUZE_TIMER) before firing.
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class DelayedImpactFuzeItem extends Item {
    public DelayedImpactFuzeItem(Item.Properties properties) {
        super(properties);
    }
}
