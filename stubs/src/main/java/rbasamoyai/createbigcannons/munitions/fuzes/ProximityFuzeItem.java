// Stand-in for CBC's ProximityFuzeItem: a fuze that fires near a target (CBCDataComponents.DETONATION_DISTANCE).
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class ProximityFuzeItem extends Item {
    public ProximityFuzeItem(Item.Properties properties) {
        super(properties);
    }
}
