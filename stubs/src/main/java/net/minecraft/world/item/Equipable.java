// Stand-in for Minecraft's Equipable: an item worn in an equipment slot, put on by using it.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface Equipable {
    EquipmentSlot getEquipmentSlot();

    /** Moves the held stack into the slot and what was worn into the hand. */
    default InteractionResultHolder<ItemStack> swapWithEquipmentSlot(Item item, Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        EquipmentSlot slot = getEquipmentSlot();
        ItemStack worn = player.getItemBySlot(slot);
        if (ItemStack.matches(held, worn)) {
            return InteractionResultHolder.fail(held);
        }
        player.setItemSlot(slot, held.copy());
        ItemStack returned = worn.isEmpty() ? ItemStack.EMPTY : worn.copy();
        player.setItemInHand(hand, returned);
        return InteractionResultHolder.sidedSuccess(returned, level.isClientSide());
    }
}
