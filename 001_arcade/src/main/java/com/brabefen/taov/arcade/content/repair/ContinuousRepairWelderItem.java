/*
 * A hold-to-use repair tool that does its work on the server through the arcade host's continuous
 * welder service. Starting use only begins the hold. Each server tick of the hold hands the
 * player, the stack, the repair radius and the range to the service's useTick. Releasing the item
 * tells the service to stop for that player's UUID. When no host is found, nothing is repaired and
 * the player sees a red warning instead.
 */
package com.brabefen.taov.arcade.content.repair;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class ContinuousRepairWelderItem extends Item {
    public static final String ID = "continuous_repair_welder";
    /**
     * 72,000 ticks is an hour at the nominal 20 ticks per second, so a normal hold ends by release
     * rather than by running out.
     */
    public static final int USE_DURATION_TICKS = 72_000;

    private static final double REPAIR_RADIUS = 3.0;
    private static final double MAX_RANGE = 32.0;

    public ContinuousRepairWelderItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Use starts on both sides, so the client sees the hold too; the repair work itself
        // happens only in onUseTick on the server.
        player.startUsingItem(hand);
        return new InteractionResultHolder<>(level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS, stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        // The client side and non-player users get no repair, since only a ServerPlayer can reach
        // the host service.
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // Runs on every held tick, so a missing host shows the red action-bar warning again each
        // tick.
        ArcadeServerHosts.find(player.getServer()).ifPresentOrElse(
                host -> host.continuousRepairWelders().useTick(player, stack, REPAIR_RADIUS, MAX_RANGE),
                () -> player.displayClientMessage(message("continuous_repair_welder.message.no_service").copy().withStyle(ChatFormatting.RED), true)
        );
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            // The release is keyed by UUID, so the service keeps its hold state per player;
            // without a host there is nothing to release.
            ArcadeServerHosts.find(player.getServer()).ifPresent(
                    host -> host.continuousRepairWelders().release(player.getUUID())
            );
        }
    }

    @Override
    public int getUseDuration(ItemStack stack, net.minecraft.world.entity.LivingEntity entity) {
        return USE_DURATION_TICKS;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    private static Component message(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }
}
