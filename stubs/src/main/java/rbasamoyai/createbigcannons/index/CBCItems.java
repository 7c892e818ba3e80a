// Stand-in for CBC's CBCItems: the autocannon round a built autocannon is loaded with, registered when this class loads.
package rbasamoyai.createbigcannons.index;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.munitions.autocannon.ap_round.APAutocannonRoundItem;

public final class CBCItems {
    public static final APAutocannonRoundItem AP_AUTOCANNON_ROUND = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath(CreateBigCannons.MOD_ID, "ap_autocannon_round"), new APAutocannonRoundItem(new Item.Properties()));

    private CBCItems() {
    }

    /** Loads the class, so its entries are registered (CBC's mod calls it in its RegisterEvent). */
    public static void register() {
    }
}
