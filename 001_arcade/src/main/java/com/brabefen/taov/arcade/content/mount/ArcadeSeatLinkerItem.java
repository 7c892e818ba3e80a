/*
 * Lets a player link Create seat blocks to seat marker block entities, keeping all of its working
 * state in one compound inside the held stack's custom data. In seat bind mode, clicking a marker
 * selects it and each later seat click adds a seat link carrying the item's chosen tag. In seat
 * view mode, clicks walk an edit step sequence (marker, seat, provider, origin) and record draft
 * positions, which applySeatViewDraft then turns into a SeatViewLink on the marker. Using the item
 * in the air opens a held-item UI built from the config and draft, and sneak-use in the air clears
 * the selected marker. Reads work on a copy of the custom data, and writes go through
 * CustomData.update with a copied root compound.
 */
package com.brabefen.taov.arcade.content.mount;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.mount.ui.SeatLinkerUiRenderer;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * Implements HeldItemUI so that the held-item menu type can call createUI once use opens the menu.
 */
public final class ArcadeSeatLinkerItem extends Item implements HeldItemUIMenuType.HeldItemUI {
    public static final String ID = "seat_linker";

    /**
     * Every linker key lives under this single compound, so other custom data on the stack is left
     * untouched by the writers below.
     */
    private static final String ROOT_KEY = "TaovArcadeSeatLinker";
    private static final String DIMENSION_KEY = "Dimension";
    /**
     * The marker position is stored as a packed long from BlockPos.asLong, and it only counts as a
     * selection when the dimension key is also present.
     */
    private static final String MARKER_POS_KEY = "MarkerPos";
    private static final String SELECTED_SEAT_TAG_KEY = "SelectedSeatTag";
    private static final String MODE_KEY = "Mode";
    private static final String EDIT_STEP_KEY = "SeatViewEditStep";
    /**
     * The three draft keys also hold packed longs, each written by the click made during its
     * matching edit step.
     */
    private static final String DRAFT_SEAT_POS_KEY = "DraftSeatPos";
    private static final String DRAFT_PROVIDER_POS_KEY = "DraftProviderPos";
    private static final String DRAFT_ORIGIN_POS_KEY = "DraftOriginPos";
    /**
     * The origin offsets and camera radius are stored as doubles; when missing or non-finite they
     * read back as 0.0 and 4.0.
     */
    private static final String ORIGIN_OFFSET_X_KEY = "OriginOffsetX";
    private static final String ORIGIN_OFFSET_Y_KEY = "OriginOffsetY";
    private static final String ORIGIN_OFFSET_Z_KEY = "OriginOffsetZ";
    private static final String CAMERA_RADIUS_KEY = "CameraRadius";
    private static final String FALLBACK_DIRECTION_KEY = "FallbackDirection";

    public ArcadeSeatLinkerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports success, so the stack is read and written on the server side
        // alone.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;

        // The mode comes from the stack, and a missing or unrecognised mode string falls back to
        // SEAT_BIND.
        if(linkerMode(context.getItemInHand()) == LinkerMode.SEAT_VIEW_BIND)
            return handleSeatViewUseOn(context);
        else return handleSeatBindUseOn(context);
    }

    /**
     * A click on any marker block always reselects it, even when another marker is already
     * selected; any other click is treated as an attempt to link a seat to the stored marker.
     */
    private static InteractionResult handleSeatBindUseOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos().immutable();
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();

        // This check must run before the seat checks so that clicking a marker never counts as a
        // seat attempt.
        if (level.getBlockEntity(clickedPos) instanceof ArcadeSeatMarkerBlockEntity) {
            writeSelectedMarker(stack, new SelectedMarker(dimensionId(level), clickedPos));
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.selected_marker", clickedPos.toShortString())
                    .withStyle(ChatFormatting.AQUA));
            return InteractionResult.CONSUME;
        }

        Optional<SelectedMarker> selected = selectedMarker(stack);
        if (selected.isEmpty()) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.select_marker_first")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // A marker from another dimension is dropped instead of being kept, so the player has to
        // pick a marker again in this level.
        if (!selected.get().dimension().equals(dimensionId(level))) {
            clearSelectedMarker(stack);
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.marker_dimension_mismatch")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // The stored position must still hold a marker block entity in the current level before a
        // seat is linked to it.
        if (level.getBlockEntity(selected.get().markerPos()) instanceof ArcadeSeatMarkerBlockEntity marker) {
            if (!isSeatBlock(level, clickedPos)) {
                display(player, TaovArcade.UI_TEXT.text("seat_linker.message.invalid_seat")
                        .withStyle(ChatFormatting.YELLOW));
                return InteractionResult.CONSUME;
            }
            ArcadeTag selectedTag = selectedSeatTag(stack);
            // Each new link carries exactly one tag, the one currently chosen on the item; the
            // other arguments are fixed values.
            marker.addSeatLink(clickedPos, "", "default", 0, Set.of(selectedTag));
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.linked_seat_with_tag", clickedPos.toShortString(), selectedTag.value())
                    .withStyle(ChatFormatting.GREEN));
            return InteractionResult.CONSUME;
        }

        // Reached when the stored position no longer holds a marker block entity, so the stale
        // selection is cleared.
        clearSelectedMarker(stack);
        display(player, TaovArcade.UI_TEXT.text("seat_linker.message.marker_missing")
                .withStyle(ChatFormatting.YELLOW));
        return InteractionResult.CONSUME;
    }

    /**
     * Acts as a state machine driven by the stored edit step: the step advances only on a valid
     * click, and a rejected target leaves the step unchanged so the player can retry.
     */
    private static InteractionResult handleSeatViewUseOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos clickedPos = context.getClickedPos().immutable();
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();

        SeatViewEditStep step = seatViewEditStep(stack);
        // NONE follows ORIGIN, so clicks do nothing until another step is written back, for
        // example through writeConfig.
        if (step == SeatViewEditStep.NONE) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.no_active_seat_view_step")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // The MARKER step accepts only a marker block; it stores the selection and moves on to
        // SEAT.
        if (step == SeatViewEditStep.MARKER) {
            if (!(level.getBlockEntity(clickedPos) instanceof ArcadeSeatMarkerBlockEntity)) {
                display(player, TaovArcade.UI_TEXT.text("seat_linker.message.select_marker_block")
                        .withStyle(ChatFormatting.YELLOW));
                return InteractionResult.CONSUME;
            }
            writeSelectedMarker(stack, new SelectedMarker(dimensionId(level), clickedPos));
            writeSeatViewEditStep(stack, nextStep(step));
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.seat_view_marker_selected", clickedPos.toShortString())
                    .withStyle(ChatFormatting.AQUA));
            return InteractionResult.CONSUME;
        }

        // For the SEAT, PROVIDER and ORIGIN steps the stored marker is checked again, and any
        // failure resets the step to MARKER so the sequence starts over.
        Optional<SelectedMarker> selected = selectedMarker(stack);
        if (selected.isEmpty()) {
            writeSeatViewEditStep(stack, SeatViewEditStep.MARKER);
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.select_marker_first")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }
        if (!selected.get().dimension().equals(dimensionId(level))) {
            clearSelectedMarker(stack);
            writeSeatViewEditStep(stack, SeatViewEditStep.MARKER);
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.marker_dimension_mismatch")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }
        if (!(level.getBlockEntity(selected.get().markerPos()) instanceof ArcadeSeatMarkerBlockEntity)) {
            clearSelectedMarker(stack);
            writeSeatViewEditStep(stack, SeatViewEditStep.MARKER);
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.marker_missing")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // The SEAT step needs a Create seat block, while PROVIDER and ORIGIN accept any block that
        // is not air.
        if (step == SeatViewEditStep.SEAT && !isSeatBlock(level, clickedPos)) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.invalid_seat")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }
        if (step != SeatViewEditStep.SEAT && level.getBlockState(clickedPos).isAir()) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.invalid_seat_view_target")
                    .withStyle(ChatFormatting.YELLOW));
            return InteractionResult.CONSUME;
        }

        // MARKER and NONE have already returned above, so the throw is never reached. For example,
        // during SEAT a click on a seat at 1, 2, 3 writes DraftSeatPos, and the step becomes
        // PROVIDER.
        String key = switch (step) {
            case MARKER, NONE -> throw new IllegalStateException("Unexpected step: " + step);
            case SEAT -> DRAFT_SEAT_POS_KEY;
            case PROVIDER -> DRAFT_PROVIDER_POS_KEY;
            case ORIGIN -> DRAFT_ORIGIN_POS_KEY;
        };
        // Each draft position is overwritten on its own, and values from an earlier pass stay
        // until their step is done again.
        writeDraftPos(stack, key, clickedPos);
        writeSeatViewEditStep(stack, nextStep(step));
        display(player, TaovArcade.UI_TEXT.text("seat_linker.message.seat_view_step_selected",
                        step.displayName(), clickedPos.toShortString())
                .withStyle(ChatFormatting.AQUA));
        return InteractionResult.CONSUME;
    }

    /**
     * Sneak-use can only clear the marker; a normal use opens the linker UI.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player.isShiftKeyDown()) {
            // The marker is cleared only when one is selected and no block is hit within five
            // blocks; in every other sneak case the result is pass.
            if (!level.isClientSide() && selectedMarker(stack).isPresent() && !isLookingAtBlock(player)) {
                clearSelectedMarker(stack);
                display(player, TaovArcade.UI_TEXT.text("seat_linker.message.cleared_marker")
                        .withStyle(ChatFormatting.YELLOW));
                return InteractionResultHolder.success(stack);
            }
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // The menu is opened on the server through the held-item menu type, which in turn
            // builds the screen with createUI.
            HeldItemUIMenuType.openUI(serverPlayer, hand);
        }
        // Returns CONSUME on the client and SUCCESS on the server.
        return new InteractionResultHolder<>(level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS, stack);
    }

    @Override
    public ModularUI createUI(HeldItemUIMenuType.HeldItemUIHolder holder) {
        // The UI gets snapshots of the config and draft read from the held stack at the moment it
        // opens.
        return SeatLinkerUiRenderer.render(holder, config(holder.itemStack), seatViewDraft(holder.itemStack));
    }

    /**
     * Each field has a fallback. A stack with no linker data gives SEAT_BIND, MARKER, zero
     * offsets, radius 4.0 and NORTH, plus whatever tag SeatTagRegistry.sanitize returns.
     */
    public static LinkerConfig config(ItemStack stack) {
        CompoundTag root = root(stack);
        return new LinkerConfig(
                selectedSeatTag(stack),
                linkerMode(root),
                seatViewEditStep(root),
                getDouble(root, ORIGIN_OFFSET_X_KEY, 0.0D),
                getDouble(root, ORIGIN_OFFSET_Y_KEY, 0.0D),
                getDouble(root, ORIGIN_OFFSET_Z_KEY, 0.0D),
                getDouble(root, CAMERA_RADIUS_KEY, 4.0D),
                direction(root.getString(FALLBACK_DIRECTION_KEY))
        );
    }

    /**
     * A null config writes the defaults. Only the config keys are replaced, so the selected marker
     * and the draft positions survive a config write.
     */
    public static void writeConfig(ItemStack stack, LinkerConfig config) {
        LinkerConfig safe = config == null ? LinkerConfig.defaults() : config;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag root = mutableRoot(tag);
            root.putString(SELECTED_SEAT_TAG_KEY, SeatTagRegistry.sanitize(safe.selectedSeatTag()).value());
            root.putString(MODE_KEY, safe.mode().name());
            root.putString(EDIT_STEP_KEY, safe.editStep().name());
            root.putDouble(ORIGIN_OFFSET_X_KEY, safe.originOffsetX());
            root.putDouble(ORIGIN_OFFSET_Y_KEY, safe.originOffsetY());
            root.putDouble(ORIGIN_OFFSET_Z_KEY, safe.originOffsetZ());
            root.putDouble(CAMERA_RADIUS_KEY, safe.cameraRadius());
            // The direction is stored by its serialized name, which direction() matches when
            // reading it back.
            root.putString(FALLBACK_DIRECTION_KEY, safe.fallbackDirection().getSerializedName());
            tag.put(ROOT_KEY, root);
        });
    }

    /**
     * Collects the selected marker and the three draft positions; any position not yet recorded is
     * empty.
     */
    public static SeatViewDraft seatViewDraft(ItemStack stack) {
        CompoundTag root = root(stack);
        return new SeatViewDraft(
                selectedMarker(stack),
                draftPos(root, DRAFT_SEAT_POS_KEY),
                draftPos(root, DRAFT_PROVIDER_POS_KEY),
                draftPos(root, DRAFT_ORIGIN_POS_KEY)
        );
    }

    public static LinkerMode linkerMode(ItemStack stack) {
        return linkerMode(root(stack));
    }

    public static SeatViewEditStep seatViewEditStep(ItemStack stack) {
        return seatViewEditStep(root(stack));
    }

    /**
     * Runs its checks in order, and any failure shows a message and returns without changing the
     * stack or the marker. Unlike the click handlers, it neither clears the marker nor resets the
     * step.
     */
    public static void applySeatViewDraft(ItemStack stack, ServerPlayer player) {
        LinkerConfig config = config(stack);
        SeatViewDraft draft = seatViewDraft(stack);
        if (draft.marker().isEmpty()) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.select_marker_first")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        SelectedMarker selected = draft.marker().get();
        if (!selected.dimension().equals(dimensionId(player.level()))) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.marker_dimension_mismatch")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        if (!(player.level().getBlockEntity(selected.markerPos()) instanceof ArcadeSeatMarkerBlockEntity marker)) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.marker_missing")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // All three draft positions must be recorded before a link can be built.
        if (draft.seatTargetPos().isEmpty() || draft.providerTargetPos().isEmpty() || draft.originBasePos().isEmpty()) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.incomplete_seat_view_draft")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        BlockPos seatPos = draft.seatTargetPos().get();
        if (!isSeatBlock(player.level(), seatPos)) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.invalid_seat")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // The seat must already have a seat link on this marker, made in seat bind mode, because
        // the view link takes its mount id from that link.
        Optional<SeatMarkerLink> seatLink = marker.seatLinkAt(seatPos);
        if (seatLink.isEmpty()) {
            display(player, TaovArcade.UI_TEXT.text("seat_linker.message.seat_link_missing", seatPos.toShortString())
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Offsets, radius and fallback direction come from the item config, the fourth value from
        // the end is always 0, and a physics body id is looked up for each of the three positions.
        SeatViewLink link = new SeatViewLink(
                seatPos,
                seatLink.get().mountId(),
                draft.providerTargetPos().get(),
                draft.originBasePos().get(),
                config.originOffsetX(),
                config.originOffsetY(),
                config.originOffsetZ(),
                config.cameraRadius(),
                config.fallbackDirection(),
                0L,
                bodyIdAt(player, seatPos),
                bodyIdAt(player, draft.providerTargetPos().get()),
                bodyIdAt(player, draft.originBasePos().get())
        );
        marker.addSeatViewLink(link);
        display(player, TaovArcade.UI_TEXT.text("seat_linker.message.seat_view_applied", seatPos.toShortString())
                .withStyle(ChatFormatting.GREEN));
    }

    /**
     * Whatever string is stored, including a missing one, passes through SeatTagRegistry.sanitize
     * before it is returned.
     */
    public static ArcadeTag selectedSeatTag(ItemStack stack) {
        CompoundTag root = root(stack);
        return SeatTagRegistry.sanitize(root.getString(SELECTED_SEAT_TAG_KEY));
    }

    public static void writeSelectedSeatTag(ItemStack stack, ArcadeTag selectedSeatTag) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag root = mutableRoot(tag);
            root.putString(SELECTED_SEAT_TAG_KEY, SeatTagRegistry.sanitize(selectedSeatTag).value());
            tag.put(ROOT_KEY, root);
        });
    }

    private static String dimensionId(Level level) {
        return level.dimension().location().toString();
    }

    /**
     * Returns the UUID of the physics body at the position, skipping the ground body; a null
     * player or position gives empty.
     */
    private static Optional<UUID> bodyIdAt(ServerPlayer player, BlockPos pos) {
        if (player == null || pos == null) return Optional.empty();
        return SynaxisPhysics.bodyAt(player.serverLevel(), pos)
                .filter(bodyId -> !bodyId.isGround())
                .map(BodyId::id);
    }

    /**
     * Null-tolerant, and it counts only blocks whose class extends Create's SeatBlock.
     */
    private static boolean isSeatBlock(Level level, BlockPos pos) {
        return level != null && pos != null && level.getBlockState(pos).getBlock() instanceof SeatBlock;
    }

    /**
     * Both keys must be present with their exact NBT types, so a half-written selection reads as
     * no selection.
     */
    public static Optional<SelectedMarker> selectedMarker(ItemStack stack) {
        CompoundTag root = root(stack);
        if (!root.contains(DIMENSION_KEY, Tag.TAG_STRING) || !root.contains(MARKER_POS_KEY, Tag.TAG_LONG)) {
            return Optional.empty();
        }
        return Optional.of(new SelectedMarker(root.getString(DIMENSION_KEY), BlockPos.of(root.getLong(MARKER_POS_KEY))));
    }

    private static void writeSelectedMarker(ItemStack stack, SelectedMarker selected) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag root = mutableRoot(tag);
            root.putString(DIMENSION_KEY, selected.dimension());
            root.putLong(MARKER_POS_KEY, selected.markerPos().asLong());
            tag.put(ROOT_KEY, root);
        });
    }

    /**
     * A null step is written as MARKER.
     */
    private static void writeSeatViewEditStep(ItemStack stack, SeatViewEditStep step) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag root = mutableRoot(tag);
            root.putString(EDIT_STEP_KEY, (step == null ? SeatViewEditStep.MARKER : step).name());
            tag.put(ROOT_KEY, root);
        });
    }

    private static void writeDraftPos(ItemStack stack, String key, BlockPos pos) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            CompoundTag root = mutableRoot(tag);
            root.putLong(key, pos.immutable().asLong());
            tag.put(ROOT_KEY, root);
        });
    }

    /**
     * Removes only the two selection keys and drops the whole root compound once it becomes empty;
     * a stack with no root is left as it is.
     */
    private static void clearSelectedMarker(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            if (!tag.contains(ROOT_KEY, Tag.TAG_COMPOUND)) return;
            CompoundTag root = tag.getCompound(ROOT_KEY).copy();
            root.remove(DIMENSION_KEY);
            root.remove(MARKER_POS_KEY);
            if (root.isEmpty()) tag.remove(ROOT_KEY);
            else tag.put(ROOT_KEY, root);
        });
    }

    /**
     * Returns a copy, or a new compound, which the update lambdas edit and then put back under
     * ROOT_KEY.
     */
    private static CompoundTag mutableRoot(CompoundTag tag) {
        return tag.contains(ROOT_KEY, Tag.TAG_COMPOUND) ? tag.getCompound(ROOT_KEY).copy() : new CompoundTag();
    }

    /**
     * Reads from a copy of the custom data, so changes to the returned compound never reach the
     * stack; gives an empty compound when no root is stored.
     */
    private static CompoundTag root(ItemStack stack) {
        CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        CompoundTag tag = customData.copyTag();
        return tag.contains(ROOT_KEY, Tag.TAG_COMPOUND) ? tag.getCompound(ROOT_KEY) : new CompoundTag();
    }

    private static Optional<BlockPos> draftPos(CompoundTag root, String key) {
        if (!root.contains(key, Tag.TAG_LONG)) return Optional.empty();
        return Optional.of(BlockPos.of(root.getLong(key)));
    }

    /**
     * Matches the stored constant name, not the display name, and defaults to SEAT_BIND.
     */
    private static LinkerMode linkerMode(CompoundTag root) {
        return enumValue(root.getString(MODE_KEY), LinkerMode.SEAT_BIND);
    }

    private static SeatViewEditStep seatViewEditStep(CompoundTag root) {
        return enumValue(root.getString(EDIT_STEP_KEY), SeatViewEditStep.MARKER);
    }

    /**
     * Only a value stored with the double tag type is used, and NaN or infinite values fall back
     * to the default.
     */
    private static double getDouble(CompoundTag root, String key, double defaultValue) {
        if (!root.contains(key, Tag.TAG_DOUBLE)) return defaultValue;
        double value = root.getDouble(key);
        return Double.isFinite(value) ? value : defaultValue;
    }

    /**
     * Compares the trimmed value with each direction's serialized name, and returns NORTH when the
     * value is null or nothing matches.
     */
    private static Direction direction(String value) {
        if (value != null) {
            for (Direction direction : Direction.values()) {
                if (direction.getSerializedName().equals(value.trim())) return direction;
            }
        }
        return Direction.NORTH;
    }

    /**
     * The steps run MARKER, SEAT, PROVIDER, ORIGIN and then NONE; NONE stays NONE.
     */
    private static SeatViewEditStep nextStep(SeatViewEditStep step) {
        return switch (step) {
            case MARKER -> SeatViewEditStep.SEAT;
            case SEAT -> SeatViewEditStep.PROVIDER;
            case PROVIDER -> SeatViewEditStep.ORIGIN;
            case ORIGIN, NONE -> SeatViewEditStep.NONE;
        };
    }

    /**
     * Looks up constants through the default's declaring class, comparing the trimmed name
     * exactly; a null, blank or unknown name gives the default.
     */
    private static <E extends Enum<E>> E enumValue(String name, E defaultValue) {
        if (name == null || name.isBlank()) return defaultValue;
        for (E value : defaultValue.getDeclaringClass().getEnumConstants()) {
            if (value.name().equals(name.trim())) return value;
        }
        return defaultValue;
    }
    /**
     * Ray-picks five blocks ahead at partial tick 0 without hitting fluids.
     */
    private static boolean isLookingAtBlock(Player player) {
        return player.pick(5D, 0f, false).getType() == HitResult.Type.BLOCK;
    }

    /**
     * Passing true shows the message in the action bar overlay rather than in chat; a null player
     * is ignored.
     */
    private static void display(Player player, Component message) {
        if (player == null) return;
        player.displayClientMessage(message, true);
    }

    /**
     * Every instance is normalized by the compact constructor, so readers never see null fields or
     * non-finite numbers.
     */
    public record LinkerConfig(
            ArcadeTag selectedSeatTag,
            LinkerMode mode,
            SeatViewEditStep editStep,
            double originOffsetX,
            double originOffsetY,
            double originOffsetZ,
            double cameraRadius,
            Direction fallbackDirection
    ) {
        /**
         * For example, a camera radius of -2 or NaN becomes 4.0, a NaN offset becomes 0.0, and a
         * null mode becomes SEAT_BIND.
         */
        public LinkerConfig {
            selectedSeatTag = SeatTagRegistry.sanitize(selectedSeatTag);
            mode = mode == null ? LinkerMode.SEAT_BIND : mode;
            editStep = editStep == null ? SeatViewEditStep.MARKER : editStep;
            originOffsetX = Double.isFinite(originOffsetX) ? originOffsetX : 0.0D;
            originOffsetY = Double.isFinite(originOffsetY) ? originOffsetY : 0.0D;
            originOffsetZ = Double.isFinite(originOffsetZ) ? originOffsetZ : 0.0D;
            cameraRadius = Double.isFinite(cameraRadius) && cameraRadius > 0.0D ? cameraRadius : 4.0D;
            fallbackDirection = fallbackDirection == null ? Direction.NORTH : fallbackDirection;
        }

        public static LinkerConfig defaults() {
            return new LinkerConfig(SeatTagRegistry.defaultTag(), LinkerMode.SEAT_BIND, SeatViewEditStep.MARKER, 0.0D, 0.0D, 0.0D, 4.0D, Direction.NORTH);
        }

        /**
         * Copies every other field, and the result goes through the same normalization, so passing
         * null gives SEAT_BIND.
         */
        public LinkerConfig withMode(LinkerMode mode) {
            return new LinkerConfig(selectedSeatTag, mode, editStep, originOffsetX, originOffsetY, originOffsetZ, cameraRadius, fallbackDirection);
        }

        /**
         * A null step becomes MARKER through the compact constructor.
         */
        public LinkerConfig withEditStep(SeatViewEditStep editStep) {
            return new LinkerConfig(selectedSeatTag, mode, editStep, originOffsetX, originOffsetY, originOffsetZ, cameraRadius, fallbackDirection);
        }
    }

    /**
     * The stack stores name(); the display name is a separate lowercase string.
     */
    public enum LinkerMode {
        SEAT_BIND("seat_bind"),
        SEAT_VIEW_BIND("seat_view_bind");

        private final String displayName;

        LinkerMode(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    /**
     * The declaration order matches the sequence in nextStep, and displayName is shown in the
     * step-selected message.
     */
    public enum SeatViewEditStep {
        MARKER("marker"),
        SEAT("seat"),
        PROVIDER("provider"),
        ORIGIN("origin"),
        NONE("none");

        private final String displayName;

        SeatViewEditStep(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    public record SeatViewDraft(
            Optional<SelectedMarker> marker,
            Optional<BlockPos> seatTargetPos,
            Optional<BlockPos> providerTargetPos,
            Optional<BlockPos> originBasePos
    ) {
        /**
         * Replaces null optionals with empty ones and makes stored positions immutable.
         */
        public SeatViewDraft {
            marker = marker == null ? Optional.empty() : marker;
            seatTargetPos = sanitize(seatTargetPos);
            providerTargetPos = sanitize(providerTargetPos);
            originBasePos = sanitize(originBasePos);
        }

        private static Optional<BlockPos> sanitize(Optional<BlockPos> pos) {
            return pos == null ? Optional.empty() : pos.map(BlockPos::immutable);
        }
    }

    /**
     * A null dimension becomes an empty string, and a null position becomes BlockPos.ZERO, stored
     * immutably.
     */
    public record SelectedMarker(String dimension, BlockPos markerPos) {
        public SelectedMarker {
            dimension = dimension == null ? "" : dimension;
            markerPos = markerPos == null ? BlockPos.ZERO : markerPos.immutable();
        }
    }
}
