// Stand-in for CBC's DelayedInertiaFuzeItem: an inertia fuze that waits its timer (CBCDataComponents.FUZE_TIMER) before firing.
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class DelayedInertiaFuzeItem extends Item {
    public DelayedInertiaFuzeItem(Item.Properties properties) {
        super(properties);
    }
}
