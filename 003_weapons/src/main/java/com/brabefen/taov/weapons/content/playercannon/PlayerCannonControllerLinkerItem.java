/*
 * A single-stack item that links cannon mounts to a controller in two steps. First, using it on a
 * block entity that implements CannonMountLinkTarget stores that controller's dimension and
 * position in the stack's custom data. Later, using it on a CannonMountAccess block entity reads
 * that reference back, checks it, and asks the controller to toggle its link to the clicked mount.
 * The stored reference stays on the stack, so one selection can be used to toggle several mounts.
 * All state changes and messages happen on the server, while the client side only reports success.
 */
package com.brabefen.taov.weapons.content.playercannon;

import com.brabefen.taov.core.cannon.mount.CannonMountAccess;
import com.brabefen.taov.weapons.TaovWeapons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public final class PlayerCannonControllerLinkerItem extends Item {
    public static final String ID = "player_cannon_controller_linker";
    private static final String ROOT_KEY = "PlayerCannonControllerLinker";
    private static final String DIMENSION_KEY = "dimension";
    private static final String CONTROLLER_KEY = "controller";

    public PlayerCannonControllerLinkerItem(@NotNull Properties properties) {
        super(properties.stacksTo(1));
    }

    @Override
    public @NotNull InteractionResult useOn(@NotNull UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // The controller check comes before the mount check, so a block entity that implements
        // both interfaces is selected as a controller and is never bound as a mount.
        if (blockEntity instanceof CannonMountLinkTarget) {
            if (!level.isClientSide()) {
                writeController(context.getItemInHand(), level, pos);
                message(context.getPlayer(), "player_cannon_controller.linker.selected");
            }
            // The client returns SUCCESS so the hand swings. The server returns CONSUME for the
            // same click.
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        if (blockEntity instanceof CannonMountAccess) {
            if (!level.isClientSide()) {
                bindMount(context.getItemInHand(), level, pos, context.getPlayer());
            }
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        // Any other block falls through to the default Item behaviour.
        return super.useOn(context);
    }

    private static void bindMount(@NotNull ItemStack stack,
                                  @NotNull Level level,
                                  @NotNull BlockPos mountPos,
                                  Player player) {
        // The checks run in order, and the first failing one sends its message and stops: no
        // selection, wrong dimension, unloaded chunk, then a missing controller.
        ControllerRef ref = readController(stack);
        if (ref == null) {
            message(player, "player_cannon_controller.linker.no_controller");
            return;
        }
        // The dimension is stored as a resource location string, so it is compared against the
        // current level's dimension in the same string form.
        if (!ref.dimension().equals(level.dimension().location().toString())) {
            message(player, "player_cannon_controller.linker.wrong_dimension");
            return;
        }
        // The controller's chunk must already be loaded before its block entity is looked up.
        if (!level.hasChunkAt(ref.pos())) {
            message(player, "player_cannon_controller.linker.controller_unloaded");
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(ref.pos());
        // The block at the stored position may have been broken or replaced since it was selected,
        // so its type is checked again here.
        if (blockEntity instanceof CannonMountLinkTarget controller) {
            // A true result is reported as linked and false as unlinked.
            boolean linked = controller.toggleLinkedMount(mountPos);
            message(player, linked ? "player_cannon_controller.linker.linked" : "player_cannon_controller.linker.unlinked");
            return;
        }
        message(player, "player_cannon_controller.linker.controller_missing");
    }

    private static void writeController(@NotNull ItemStack stack,
                                        @NotNull Level level,
                                        @NotNull BlockPos pos) {
        // Each selection builds a fresh root tag, so it replaces any earlier controller. Other
        // entries in the stack's custom data are left as they were.
        CompoundTag root = new CompoundTag();
        root.putString(DIMENSION_KEY, level.dimension().location().toString());
        root.put(CONTROLLER_KEY, writeBlockPos(pos));
        CustomData.update(
                DataComponents.CUSTOM_DATA,
                stack,
                customTag -> customTag.put(ROOT_KEY, root)
        );
    }

    private static ControllerRef readController(@NotNull ItemStack stack) {
        // copyTag returns a separate tag, so reading here leaves the stack's data unchanged.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(ROOT_KEY, Tag.TAG_COMPOUND)) {
            return null;
        }
        CompoundTag root = tag.getCompound(ROOT_KEY);
        if (!root.contains(DIMENSION_KEY, Tag.TAG_STRING) || !root.contains(CONTROLLER_KEY, Tag.TAG_COMPOUND)) {
            return null;
        }
        BlockPos pos = readBlockPos(root.getCompound(CONTROLLER_KEY));
        // A position equal to BlockPos.ZERO, whether stored as such or returned by readBlockPos
        // for missing coordinates, counts as no selection.
        if (pos.equals(BlockPos.ZERO)) {
            return null;
        }
        String dimension = root.getString(DIMENSION_KEY);
        // A dimension string that does not parse as a resource location makes the whole reference
        // invalid.
        if (ResourceLocation.tryParse(dimension) == null) {
            return null;
        }
        return new ControllerRef(dimension, pos);
    }

    /**
     * Writes the three coordinates under the keys x, y and z, which are the keys readBlockPos
     * expects.
     */
    private static @NotNull CompoundTag writeBlockPos(@NotNull BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }

    // BlockPos.ZERO marks a missing or incomplete position
    private static @NotNull BlockPos readBlockPos(@NotNull CompoundTag tag) {
        if (!tag.contains("x", Tag.TAG_INT) || !tag.contains("y", Tag.TAG_INT) || !tag.contains("z", Tag.TAG_INT)) {
            return BlockPos.ZERO;
        }
        return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
    }

    private static void message(Player player, @NotNull String key) {
        if (player != null) {
            // Passing true shows the text on the action bar rather than in chat. A null player,
            // such as a use without one, gets no message.
            player.displayClientMessage(TaovWeapons.UI_TEXT.text(key), true);
        }
    }

    /**
     * Holds a controller reference that readController has already checked, with the dimension
     * kept as its string identifier.
     */
    private record ControllerRef(@NotNull String dimension, @NotNull BlockPos pos) {
    }
}
