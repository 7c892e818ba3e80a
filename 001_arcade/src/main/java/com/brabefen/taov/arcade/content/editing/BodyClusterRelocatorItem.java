/*
 * Holding use on this item for a fixed charge time asks the server's arcade host to start a body
 * cluster relocation for the player. Use only starts the charge. Once it completes,
 * finishUsingItem does the work on the server side alone. If no host is found for the server, the
 * player gets a red action-bar message instead.
 */
package com.brabefen.taov.arcade.content.editing;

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

public final class BodyClusterRelocatorItem extends Item {
    public static final String ID = "body_cluster_relocator";

    /**
     * Charge time in ticks: at the standard 20 ticks per second, 200 ticks is ten seconds of
     * holding use before finishUsingItem fires.
     */
    public static final int USE_DURATION_TICKS = 200;

    public BodyClusterRelocatorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        player.startUsingItem(hand);
        return new InteractionResultHolder<>(level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS, stack);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // Only the server acts, and only for a player. On the client this method does nothing and
        // just hands back the stack.
        if (!level.isClientSide() && entity instanceof ServerPlayer player) {
            ArcadeServerHosts.find(player.getServer())
                    .ifPresentOrElse(
                            host -> host.bodyClusterRelocations().start(player),
                            () -> player.displayClientMessage(
                                    message("body_cluster_relocator.message.no_service").copy().withStyle(ChatFormatting.RED),
                                    true
                            )
                    );
        }

        // The same stack is returned unchanged, so finishing a charge never uses up or replaces
        // the item.
        return stack;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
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
