/*
 * Item that links weapon-HUD sources to seats in two steps. Using it on a control chair or seat
 * block stores that seat in a data component on the stack. Using it on a registered HUD source
 * then adds the stored seat to the source's seat list, or removes it when the player sneaks.
 * Sneak-using it in the air clears the stored seat, and the tooltip shows the current selection.
 * Every state change happens on the server, while both sides return the matching sided success.
 * Feedback goes to the action bar.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceDescriptor;
import com.brabefen.taov.core.weaponhud.WeaponHudSources;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public final class WeaponHudLinkerItem extends Item {
    public static final String ID = "weapon_hud_linker";

    public WeaponHudLinkerItem(@NotNull Properties properties) {
        // The stack size is forced to one, so each linker carries a single selection.
        super(properties.stacksTo(1));
    }

    @Override
    @NotNull
    public InteractionResult useOn(@NotNull UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A block entity that is not a registered HUD source gives null here and falls through to
        // the seat check.
        WeaponHudSourceDescriptor<?> source = blockEntity == null
                ? null
                : WeaponHudSources.find(blockEntity).orElse(null);

        // Sources are checked before seats, so a block that is both is treated as a source.
        if (source != null) {
            if (!level.isClientSide()) {
                bindSource(context, blockEntity, source);
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }

        if (isSeat(level, pos, blockEntity)) {
            if (!level.isClientSide()) {
                // This replaces any earlier selection with a binding holding exactly this one
                // seat.
                context.getItemInHand().set(
                        TaovWeaponDataComponents.WEAPON_HUD_LINKER_SELECTION.get(),
                        new WeaponHudBinding(Optional.of(WeaponHudSeatRef.of(level, pos)))
                );
                message(context.getPlayer(), "weapon_hud.linker.seat_selected");
            }
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // A block that is neither a source nor a seat gets the default item behaviour.
        return super.useOn(context);
    }

    @Override
    @NotNull
    public InteractionResultHolder<ItemStack> use(
            @NotNull Level level,
            @NotNull Player player,
            @NotNull InteractionHand hand
    ) {
        ItemStack stack = player.getItemInHand(hand);
        // Without sneaking, use passes so that other interactions can run.
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide()) {
            stack.remove(TaovWeaponDataComponents.WEAPON_HUD_LINKER_SELECTION.get());
            message(player, "weapon_hud.linker.selection_cleared");
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(
            @NotNull ItemStack stack,
            @NotNull TooltipContext context,
            @NotNull List<Component> tooltip,
            @NotNull TooltipFlag flag
    ) {
        WeaponHudBinding selection = stack.get(TaovWeaponDataComponents.WEAPON_HUD_LINKER_SELECTION.get());
        // A missing component and a binding with no seat both show the unselected tooltip.
        if (selection == null || selection.seat().isEmpty()) {
            tooltip.add(TaovWeapons.UI_TEXT.text("weapon_hud.linker.tooltip.unselected"));
            return;
        }
        WeaponHudSeatRef seat = selection.seat().orElseThrow();
        tooltip.add(TaovWeapons.UI_TEXT.text(
                "weapon_hud.linker.tooltip.selected",
                seat.dimension().location().toString(),
                seat.pos().getX(),
                seat.pos().getY(),
                seat.pos().getZ()
        ));
    }

    private static void bindSource(
            @NotNull UseOnContext context,
            @NotNull BlockEntity blockEntity,
            @NotNull WeaponHudSourceDescriptor<?> source
    ) {
        Player player = context.getPlayer();
        WeaponHudBinding selection = context.getItemInHand()
                .get(TaovWeaponDataComponents.WEAPON_HUD_LINKER_SELECTION.get());
        Optional<WeaponHudSeatRef> selectedSeat = selection == null
                ? Optional.empty()
                : selection.seat();
        if (selectedSeat.isEmpty()) {
            message(player, "weapon_hud.linker.no_seat");
            return;
        }
        WeaponHudSeatRef seat = selectedSeat.orElseThrow();
        Level level = context.getLevel();
        // The stored seat must be in the source's dimension; a seat from another dimension is
        // rejected before the source's list is read.
        if (!seat.dimension().equals(level.dimension())) {
            message(player, "weapon_hud.linker.wrong_dimension");
            return;
        }
        List<WeaponHudSeatRef> current = source.readBinding(blockEntity);
        // Sneaking writes the list back without the seat and reports "unbound" even if the seat
        // was never in it. The loaded and seat checks below are skipped, so a link to an unloaded
        // or broken seat can still be removed.
        if (player != null && player.isShiftKeyDown()) {
            source.writeBinding(
                    blockEntity,
                    current.stream().filter(value -> !value.equals(seat)).toList()
            );
            message(player, "weapon_hud.linker.unbound");
            return;
        }
        // Binding needs the seat's chunk to be loaded and the block there to still be a seat,
        // because the stored selection may point at a seat that has since been broken or replaced.
        if (!level.isLoaded(seat.pos())
                || !isSeat(level, seat.pos(), level.getBlockEntity(seat.pos()))) {
            message(player, "weapon_hud.linker.seat_unavailable");
            return;
        }
        // Duplicates are refused, so this path adds each seat to a source at most once.
        if (current.contains(seat)) {
            message(player, "weapon_hud.linker.already_bound");
            return;
        }
        // The whole updated list is written, with the new seat appended at the end: [A] becomes
        // [A, B].
        ArrayList<WeaponHudSeatRef> updated = new ArrayList<>(current);
        updated.add(seat);
        source.writeBinding(blockEntity, updated);
        message(player, "weapon_hud.linker.bound");
    }

    private static boolean isSeat(
            @NotNull Level level,
            @NotNull BlockPos pos,
            BlockEntity blockEntity
    ) {
        return blockEntity instanceof ControlChairBlockEntity
                || level.getBlockState(pos).getBlock() instanceof SeatBlock;
    }

    private static void message(Player player, @NotNull String key) {
        // Without a player, messages are skipped.
        if (player != null) {
            player.displayClientMessage(TaovWeapons.UI_TEXT.text(key), true);
        }
    }
}
