// Stand-in for CBC's APAutocannonRoundItem: the armour-piercing autocannon round.
package rbasamoyai.createbigcannons.munitions.autocannon.ap_round;

import net.minecraft.world.item.Item;

import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoType;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonRoundItem;

public class APAutocannonRoundItem extends AutocannonRoundItem {
    public APAutocannonRoundItem(Item.Properties properties) {
        super(properties, CBCEntityTypes.AP_AUTOCANNON, AutocannonAmmoType.AUTOCANNON);
    }
}
