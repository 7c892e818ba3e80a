package com.brabefen.taov.weapons.content.navalfirecontrol;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Head-slot hat of the naval fire control. Used on a fire control it links the player to it, or
 * unlinks when already linked; used in the air it is put on. The HUD and range keys work only
 * while it is worn.
 */
public class NavalFireControlHatItem extends Item implements Equipable {
    public NavalFireControlHatItem(@NotNull Properties properties) {
        super(properties);
    }

    @Override
    public @NotNull EquipmentSlot getEquipmentSlot() {
        return EquipmentSlot.HEAD;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        return swapWithEquipmentSlot(this, level, player, hand);
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof NavalFireControlBlockEntity fireControl)) {
            return InteractionResult.PASS;
        }
        // The client only reports success; linking happens on the server.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        if (NavalFireControlLinks.isActive(player.getUUID(), fireControl)) {
            NavalFireControlLinks.deactivate(player, fireControl);
        } else {
            NavalFireControlLinks.activate(player, fireControl);
        }
        return InteractionResult.CONSUME;
    }
}
