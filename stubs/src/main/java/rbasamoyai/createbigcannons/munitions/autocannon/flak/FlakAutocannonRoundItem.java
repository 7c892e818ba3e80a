// Stand-in for CBC's FlakAutocannonRoundItem: the flak autocannon round.
package rbasamoyai.createbigcannons.munitions.autocannon.flak;

import net.minecraft.world.item.Item;

import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoType;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonRoundItem;

public class FlakAutocannonRoundItem extends AutocannonRoundItem {
    public FlakAutocannonRoundItem(Item.Properties properties) {
        super(properties, CBCEntityTypes.FLAK_AUTOCANNON, AutocannonAmmoType.AUTOCANNON);
    }
}
