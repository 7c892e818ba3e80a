// Stand-in for CBC's AutocannonAmmoItem: an item that can be fed to an autocannon or machine gun.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.item.ItemStack;

public interface AutocannonAmmoItem {
    boolean isTracer(ItemStack stack);

    AutocannonAmmoType getType();
}
