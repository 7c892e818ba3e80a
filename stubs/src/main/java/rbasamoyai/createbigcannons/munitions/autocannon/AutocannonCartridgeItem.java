// Stand-in for CBC's AutocannonCartridgeItem: a cartridge holding one autocannon round (CBCDataComponents.AUTOCANNON_ROUND).
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

import rbasamoyai.createbigcannons.index.CBCDataComponents;

public class AutocannonCartridgeItem extends Item implements AutocannonAmmoItem {
    public AutocannonCartridgeItem(Item.Properties properties) {
        super(properties);
    }

    public static ItemStack getProjectileStack(ItemStack cartridge) {
        return cartridge.getOrDefault(CBCDataComponents.AUTOCANNON_ROUND, ItemContainerContents.EMPTY).copyOne();
    }

    @Override
    public boolean isTracer(ItemStack stack) {
        return stack.getOrDefault(CBCDataComponents.AUTOCANNON_TRACER, false);
    }

    @Override
    public AutocannonAmmoType getType() {
        return AutocannonAmmoType.AUTOCANNON;
    }
}
