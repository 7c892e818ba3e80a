// Stand-in for CBC's TimedFuzeItem: a fuze that fires after its timer (CBCDataComponents.FUZE_TIMER) runs out.
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class TimedFuzeItem extends Item {
    public TimedFuzeItem(Item.Properties properties) {
        super(properties);
    }
}
