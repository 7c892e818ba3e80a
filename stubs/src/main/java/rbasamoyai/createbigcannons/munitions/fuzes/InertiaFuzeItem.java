// Stand-in for CBC's InertiaFuzeItem: a fuze that fires when the shell slows sharply.
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class InertiaFuzeItem extends Item {
    public InertiaFuzeItem(Item.Properties properties) {
        super(properties);
    }
}
