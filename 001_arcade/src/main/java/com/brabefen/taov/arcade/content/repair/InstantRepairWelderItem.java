/*
 * A single-click repair tool that asks the arcade host's welder service for one cluster repair
 * within 32 blocks. The work runs only on the server. The item cooldown is added only when the
 * service reports a repair, and its length comes from the returned result. When no host is found,
 * the player gets a red action-bar warning and no cooldown.
 */
package com.brabefen.taov.arcade.content.repair;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.repair.ContinuousRepairWelderService;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public final class InstantRepairWelderItem extends Item {
    public static final String ID = "instant_repair_welder";

    private static final double MAX_RANGE = 32.0;

    public InstantRepairWelderItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client just consumes the click and waits for the server to decide what happens.
        if (level.isClientSide()) {
            return new InteractionResultHolder<>(InteractionResult.CONSUME, stack);
        }

        // A non-ServerPlayer on the server side cannot be served, so the click is passed on to
        // other handlers.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return new InteractionResultHolder<>(InteractionResult.PASS, stack);
        }

        ArcadeServerHosts.find(serverPlayer.getServer()).ifPresentOrElse(
                host -> {
                    ContinuousRepairWelderService.InstantRepairResult result = host.continuousRepairWelders()
                            .repairClusterOnce(serverPlayer, MAX_RANGE);
                    // A failed attempt adds no cooldown, so the player can retry at once; a
                    // successful one is throttled for result.cooldownTicks().
                    if (result.repaired()) {
                        serverPlayer.getCooldowns().addCooldown(this, result.cooldownTicks());
                    }
                },
                () -> serverPlayer.displayClientMessage(message("instant_repair_welder.message.no_service").copy().withStyle(ChatFormatting.RED), true)
        );
        // SUCCESS is returned even when nothing was repaired or no host exists, so the click is
        // still claimed.
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, stack);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.NONE;
    }

    private static Component message(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }
}
