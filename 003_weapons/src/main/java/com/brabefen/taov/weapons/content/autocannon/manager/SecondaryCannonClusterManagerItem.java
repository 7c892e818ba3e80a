/*
 * A hand-held tool that binds to a physics body and opens the secondary cannon manager UI.
 * Right-clicking a block on the server finds the non-ground physics body there and stores its
 * dimension and id on the stack as a binding component. Sneak-using the item clears that binding,
 * closes the player's server session and wipes the client cache. The client key handler reads the
 * binding through binding() before asking the server to open the manager, and createUI builds the
 * screen from the held item.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public final class SecondaryCannonClusterManagerItem extends Item implements HeldItemUIMenuType.HeldItemUI {
    public static final String ID = "secondary_cannon_cluster_manager";

    public SecondaryCannonClusterManagerItem(@NotNull Properties properties) {
        // The stack size is forced to one so each binding component sits on exactly one item.
        super(properties.stacksTo(1));
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        var level = context.getLevel();
        // The client reports success without doing anything, so the lookup and binding happen only
        // on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        var body = SynaxisPhysics.bodyAt(serverLevel, context.getClickedPos())
                .filter(candidate -> !candidate.isGround());
        if (body.isEmpty()) {
            message(context.getPlayer(), "secondary_cannon_manager.bind.no_body");
            return InteractionResult.CONSUME;
        }
        // Binding again overwrites any earlier binding on this stack.
        context.getItemInHand().set(
                TaovWeaponDataComponents.SECONDARY_CANNON_MANAGER_BINDING.get(),
                new SecondaryCannonManagerBinding(level.dimension().location(), body.get().id())
        );
        message(context.getPlayer(), "secondary_cannon_manager.bind.success");
        return InteractionResult.CONSUME;
    }

    @Override
    public @NotNull InteractionResultHolder<ItemStack> use(@NotNull Level level, @NotNull Player player, @NotNull InteractionHand hand) {
        var stack = player.getItemInHand(hand);
        // A plain use passes; only a sneaking use clears the binding.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        // Each side clears its own state: the client drops its cached views, and the server
        // removes the component and closes the session keyed by the player's UUID.
        if (level.isClientSide()) {
            SecondaryCannonManagerClientState.clearAll();
        } else {
            stack.remove(TaovWeaponDataComponents.SECONDARY_CANNON_MANAGER_BINDING.get());
            SecondaryCannonManagerSessions.close(player.getUUID());
            message(player, "secondary_cannon_manager.bind.cleared");
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public @NotNull ModularUI createUI(@NotNull HeldItemUIMenuType.HeldItemUIHolder holder) {
        return SecondaryCannonManagerUiRenderer.render(holder);
    }

    public static Optional<SecondaryCannonManagerBinding> binding(@NotNull ItemStack stack) {
        return Optional.ofNullable(stack.get(TaovWeaponDataComponents.SECONDARY_CANNON_MANAGER_BINDING.get()));
    }

    /**
     * UseOnContext can carry no player, so the message is skipped then; true sends it to the
     * action bar.
     */
    private static void message(Player player, @NotNull String key) {
        if (player != null) {
            player.displayClientMessage(TaovWeapons.UI_TEXT.text(key), true);
        }
    }
}
