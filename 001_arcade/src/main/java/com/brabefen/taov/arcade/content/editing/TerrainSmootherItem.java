/*
 * Smooths the terrain surface around a targeted block: it samples the top of every column in a
 * circle, averages heights with a mean kernel, and rewrites each column with fill blocks, at most
 * one partial-layer block, and air. Settings live in a Draft record stored in the item's custom
 * data. The UI and block picking read that record with draft, change it through the
 * with/add/remove/move methods, and store it back through writeDraft, which clamps the values
 * again. A plain use runs execute, which resets layer editing and then calls smooth. smooth runs
 * scan, percentile protection, repeated smoothHeights, limitStep and applyColumn in turn, with
 * every column sharing one change budget.
 */
package com.brabefen.taov.arcade.content.editing;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArenaWorldMutationTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Implements HeldItemUI so the held-item menu can build its screen from createUI, which reads the
 * settings stored on the same stack.
 */
public final class TerrainSmootherItem extends Item implements HeldItemUIMenuType.HeldItemUI {
    public static final String ID = "terrain_smoother";

    /**
     * Every setting is nested in one compound under this key, so other entries in the stack's
     * custom data are left untouched.
     */
    private static final String ROOT_KEY = "TaovArcadeTerrainSmoother";
    private static final String RADIUS_KEY = "Radius";
    private static final String KERNEL_KEY = "Kernel";
    private static final String ITERATIONS_KEY = "Iterations";
    private static final String LOW_PERCENTILE_KEY = "LowPercentile";
    private static final String HIGH_PERCENTILE_KEY = "HighPercentile";
    private static final String PERCENTILE_MARGIN_KEY = "PercentileMargin";
    private static final String LOCAL_OUTLIER_KEY = "LocalOutlier";
    private static final String MAX_STEP_QUARTERS_KEY = "MaxStepQuarters";
    private static final String EDITING_LAYER_INDEX_KEY = "EditingLayerIndex";
    private static final String LAYERS_KEY = "Layers";
    private static final String PALETTE_KEY = "Palette";
    private static final String NAME_KEY = "Name";
    private static final String PROPERTIES_KEY = "Properties";
    /**
     * When an old palette compound is migrated, the order of these keys becomes the order of the
     * new layers.
     */
    private static final String[] LEGACY_PALETTE_KEYS = { "QUARTER", "HALF", "THREE_QUARTER" };

    private static final int MAX_RADIUS = 48;
    private static final int MAX_ITERATIONS = 4;
    /**
     * Caps the blocks changed by one smoothing pass; smooth and applyColumn share it as a
     * decreasing budget.
     */
    private static final int MAX_CHANGED_BLOCKS = 65536;
    /**
     * Block-pick distance for choosing the smoothing center; fluids are not hit, because pick is
     * called with false.
     */
    private static final double MAX_RANGE = 128.0;

    public TerrainSmootherItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking opens the settings UI instead of smoothing; only the server side opens the
        // menu.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                HeldItemUIMenuType.openUI(serverPlayer, hand);
            }
            // The client gets CONSUME and the server gets SUCCESS, so both sides treat the use as
            // handled without smoothing.
            return new InteractionResultHolder<>(
                    level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS,
                    stack
            );
        }

        // World edits run only on the server; the client just reports sided success.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            execute(serverLevel, serverPlayer, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public ModularUI createUI(HeldItemUIMenuType.HeldItemUIHolder holder) {
        return TerrainSmootherUiRenderer.render(holder, draft(holder.itemStack));
    }

    /**
     * A stack with no stored settings yields Draft.defaults(), because root returns an empty
     * compound and fromTag maps that to defaults.
     */
    public static Draft draft(ItemStack stack) {
        return Draft.fromTag(root(stack));
    }

    /**
     * The tag is parsed into a Draft and re-serialized, so any incoming tag is clamped and
     * sanitized before it replaces the stored compound.
     */
    public static void writeDraft(ItemStack stack, CompoundTag tag) {
        Draft draft = Draft.fromTag(tag);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(ROOT_KEY, draft.toTag()));
    }

    /**
     * Smooths around the block the player looks at, reporting the changed block count and
     * protected column count in the action bar.
     */
    public static void execute(ServerLevel level, ServerPlayer player, ItemStack stack) {
        HitResult hit = player.pick(MAX_RANGE, 0.0F, false);
        // A miss or a non-block hit leaves the world and the stack unchanged and only shows a
        // warning.
        if (!(hit instanceof BlockHitResult blockHit) || hit.getType() != HitResult.Type.BLOCK) {
            player.displayClientMessage(text("terrain_smoother.message.no_target")
                    .copy()
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        // Any pending layer pick is cancelled and saved before smoothing, so a later left click
        // does not overwrite a layer.
        Draft draft = draft(stack).withEditingLayerIndex(-1);
        writeDraft(stack, draft.toTag());
        player.getInventory().setChanged();

        SmoothResult result = smooth(level, blockHit.getBlockPos(), draft);
        player.displayClientMessage(text("terrain_smoother.message.smoothed", result.changedBlocks(), result.protectedColumns())
                .copy()
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * Returns true when the click was taken for layer picking, and false when the caller should
     * handle the click normally (another item, sneaking, or no layer marked for editing).
     */
    public static boolean handleLeftClick(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(stack.getItem() instanceof TerrainSmootherItem) || player.isShiftKeyDown()) {
            return false;
        }
        Draft draft = draft(stack);
        int index = draft.editingLayerIndex();
        // A stored index that does not match the current layer list means no pick is pending.
        if (index < 0 || index >= draft.layers().size()) {
            return false;
        }
        // The picked state has waterlogged forced to false, so a waterlogged slab is stored as a
        // dry one.
        BlockState picked = sanitizePickedState(player.level().getBlockState(pos));
        if (picked.isAir()) {
            player.displayClientMessage(text("terrain_smoother.message.no_target")
                    .copy()
                    .withStyle(ChatFormatting.YELLOW), true);
            // Clicking air still consumes the click, but the pending pick stays, so the player can
            // click again.
            return true;
        }
        // The layer is replaced and editing is cleared in one update, so each left click picks a
        // block for at most one layer.
        Draft updated = draft.withLayerState(index, picked).withEditingLayerIndex(-1);
        writeDraft(stack, updated.toTag());
        player.getInventory().setChanged();
        // The layer is shown as index+1 over layerCount+1; with three layers, index 0 shows as
        // 1/4.
        player.displayClientMessage(text("terrain_smoother.message.block_picked",
                        layerDisplayName(index, draft.layers().size()),
                        describeState(picked))
                .copy()
                .withStyle(ChatFormatting.GREEN), true);
        return true;
    }

    /**
     * Runs the whole pipeline on a snapshot of column heights; the world is only written in the
     * final loop.
     */
    private static SmoothResult smooth(ServerLevel level, BlockPos center, Draft draft) {
        Map<ColumnKey, ColumnSample> samples = scan(level, center, draft.radius());
        if (samples.isEmpty()) {
            return new SmoothResult(0, 0);
        }

        // The heights are sorted because percentile interpolates by position in an ascending list.
        List<Double> heights = samples.values().stream().map(ColumnSample::height).sorted().toList();
        double low = percentile(heights, draft.lowPercentile());
        double high = percentile(heights, draft.highPercentile());
        Map<ColumnKey, Boolean> protectedColumns = new HashMap<>();
        for (Map.Entry<ColumnKey, ColumnSample> entry : samples.entrySet()) {
            double height = entry.getValue().height();
            // Columns far outside the typical band are frozen. With low 61.0, high 66.0 and margin
            // 2, a column at 58.5 or 68.5 is protected and is neither averaged nor rewritten.
            protectedColumns.put(entry.getKey(), height < low - draft.percentileMargin() || height > high + draft.percentileMargin());
        }

        Map<ColumnKey, Double> current = new HashMap<>();
        samples.forEach((key, sample) -> current.put(key, sample.height()));
        // smoothHeights always returns a new map, so each iteration reads the previous result and
        // never the map it is filling.
        Map<ColumnKey, Double> next = current;
        for (int i = 0; i < draft.iterations(); i++) {
            next = smoothHeights(samples, protectedColumns, next, draft);
        }

        int changed = 0;
        int protectedCount = 0;
        // Columns are visited in fixed x-then-z order, so when the budget runs out the same
        // columns are changed for the same input.
        List<ColumnKey> ordered = samples.keySet().stream()
                .sorted(Comparator.comparingInt(ColumnKey::x).thenComparingInt(ColumnKey::z))
                .toList();
        for (ColumnKey key : ordered) {
            // Protected columns are counted before the budget check; columns after the budget stop
            // are not counted at all.
            if (protectedColumns.getOrDefault(key, false)) {
                protectedCount++;
                continue;
            }
            if (changed >= MAX_CHANGED_BLOCKS) {
                break;
            }
            ColumnSample sample = samples.get(key);
            // The smoothed height can move at most maxStep from the sampled height. With a step of
            // 1.0, 63.5 targeting 66.0 becomes 64.5.
            double limited = limitStep(sample.height(), next.getOrDefault(key, sample.height()), draft.maxStep());
            // The remaining budget is passed down, so one tall column cannot push the total past
            // MAX_CHANGED_BLOCKS.
            changed += applyColumn(level, sample, limited, draft, MAX_CHANGED_BLOCKS - changed);
        }
        return new SmoothResult(changed, protectedCount);
    }

    /**
     * One mean-filter pass: each unprotected column becomes the mean of a kernel-sized square.
     * Neighbors that are missing, protected, or outliers count as the column's own current height.
     */
    private static Map<ColumnKey, Double> smoothHeights(
            Map<ColumnKey, ColumnSample> samples,
            Map<ColumnKey, Boolean> protectedColumns,
            Map<ColumnKey, Double> current,
            Draft draft
    ) {
        Map<ColumnKey, Double> next = new HashMap<>();
        // half is 1 for the 3x3 kernel and 2 for the 5x5, so the window always has 9 or 25 cells.
        int half = draft.kernel().size() / 2;
        for (Map.Entry<ColumnKey, ColumnSample> entry : samples.entrySet()) {
            ColumnKey key = entry.getKey();
            double centerHeight = current.getOrDefault(key, entry.getValue().height());
            // Protected columns keep their value unchanged in every iteration.
            if (protectedColumns.getOrDefault(key, false)) {
                next.put(key, centerHeight);
                continue;
            }

            double sum = 0.0;
            int count = 0;
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    ColumnKey neighbor = new ColumnKey(key.x() + dx, key.z() + dz);
                    ColumnSample neighborSample = samples.get(neighbor);
                    // Missing and rejected neighbors count as the center height, so edges of the
                    // circle and cliffs do not drag the mean.
                    double value = centerHeight;
                    if (neighborSample != null && !protectedColumns.getOrDefault(neighbor, false)) {
                        double neighborHeight = current.getOrDefault(neighbor, neighborSample.height());
                        // Outliers are judged on the original sampled heights, not the smoothed
                        // ones. With threshold 2, a neighbor sampled at 70.0 beside a center
                        // sampled at 64.0 is replaced by the center value.
                        if (Math.abs(neighborSample.height() - entry.getValue().height()) <= draft.localOutlierThreshold()) {
                            value = neighborHeight;
                        }
                    }
                    sum += value;
                    count++;
                }
            }
            // Example: a center at 65.0 with eight accepted neighbors at 64.0 gives (65 + 8·64) /
            // 9 ≈ 64.11.
            next.put(key, count == 0 ? centerHeight : sum / count);
        }
        return next;
    }

    /**
     * Collects samples for every column whose offset lies within the circle dx²+dz² ≤ r²; radius 1
     * gives the center and its four direct neighbors. Columns without a usable surface are
     * omitted.
     */
    private static Map<ColumnKey, ColumnSample> scan(ServerLevel level, BlockPos center, int radius) {
        Map<ColumnKey, ColumnSample> result = new HashMap<>();
        int radiusSq = radius * radius;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (dx * dx + dz * dz > radiusSq) {
                    continue;
                }
                int x = center.getX() + dx;
                int z = center.getZ() + dz;
                Optional<ColumnSample> sample = sampleColumn(level, x, z);
                sample.ifPresent(columnSample -> result.put(new ColumnKey(x, z), columnSample));
            }
        }
        return result;
    }

    private static Optional<ColumnSample> sampleColumn(ServerLevel level, int x, int z) {
        // This heightmap gives the first free y above the top motion-blocking non-leaf block, so
        // subtracting 1 yields that block's own y.
        int topY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        if (topY < level.getMinBuildHeight()) {
            return Optional.empty();
        }
        BlockPos topPos = new BlockPos(x, topY, z);
        BlockState top = level.getBlockState(topPos);
        // Air tops and tops holding any fluid, waterlogged blocks included, are skipped, so
        // liquids are never rewritten.
        if (top.isAir() || !top.getFluidState().isEmpty()) {
            return Optional.empty();
        }
        // The surface height adds the top block's shape height. A bottom slab at y 63 gives 63.5.
        double fraction = surfaceFraction(level, topPos, top);
        // Blocks used to raise the column copy the block under the top, falling back to the top
        // block when that is air or below the world floor.
        BlockState fill = top;
        BlockPos below = topPos.below();
        if (below.getY() >= level.getMinBuildHeight()) {
            BlockState belowState = level.getBlockState(below);
            if (!belowState.isAir()) {
                fill = belowState;
            }
        }
        // sanitizeFillState turns air into dirt, so filling never places air.
        return Optional.of(new ColumnSample(x, z, topY, topY + fraction, sanitizeFillState(fill)));
    }

    /**
     * Rewrites one column so its surface matches targetHeight. It fills upward from above the old
     * top, places at most one partial layer at floor(target), then clears to air down to just
     * above the new surface. It returns the number of blocks changed, never more than budget.
     */
    private static int applyColumn(ServerLevel level, ColumnSample sample, double targetHeight, Draft draft, int budget) {
        int changed = 0;
        int baseY = (int) Math.floor(targetHeight);
        double fraction = targetHeight - baseY;
        QuantizedLayer layer = quantizedLayer(fraction, draft.layers());
        // When the fraction rounds up to a full block, baseY itself is filled; otherwise full
        // blocks stop one below it.
        int fullTopY = layer.fullBlock() ? baseY : baseY - 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(sample.x(), 0, sample.z());
        // Raising: example topY 63, target 65.4, three layers. Rounding 0.4 gives layer 1, so y 64
        // is filled, the layer goes at 65, and nothing is cleared.
        for (int y = sample.topY() + 1; y <= fullTopY && changed < budget; y++) {
            cursor.set(sample.x(), y, sample.z());
            changed += setIfDifferent(level, cursor, sample.fillState());
        }

        int clearFromY = fullTopY + 1;
        // The layer block is placed only when quantization picked one and baseY is inside the
        // build height; clearing then starts above it.
        if (layer.layerIndex() >= 0 && baseY >= level.getMinBuildHeight() && baseY < level.getMaxBuildHeight() && changed < budget) {
            cursor.set(sample.x(), baseY, sample.z());
            changed += setIfDifferent(level, cursor, draft.layers().get(layer.layerIndex()).state());
            clearFromY = baseY + 1;
        }

        // Lowering: example topY 65, target 63.0. The fraction rounds to no layer, so clearing
        // starts at 63 and y 63–65 become air.
        for (int y = Math.max(clearFromY, level.getMinBuildHeight()); y <= sample.topY() && changed < budget; y++) {
            cursor.set(sample.x(), y, sample.z());
            changed += setIfDifferent(level, cursor, Blocks.AIR.defaultBlockState());
        }
        return changed;
    }

    /**
     * Writes only when the state differs, so unchanged blocks do not use up the budget; it returns
     * 1 or 0 for counting.
     */
    private static int setIfDifferent(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockState(pos).equals(state)) {
            return 0;
        }
        // Flag 3 notifies neighbors and sends the change to clients.
        level.setBlock(pos, state, 3);
        ArenaWorldMutationTracker.recordDestroyedBlock(level, pos);
        return 1;
    }

    /**
     * Returns the filled fraction of the block's height, from its shape's top.
     */
    private static double surfaceFraction(ServerLevel level, BlockPos pos, BlockState state) {
        VoxelShape shape = state.getShape(level, pos);
        // An empty shape counts as a full block.
        if (shape.isEmpty()) {
            return 1.0;
        }
        // The result is clamped to 1/16 to 1. A shape with a top of 0.5 gives 0.5, and anything
        // lower than 0.0625 is raised to it.
        return Math.max(0.0625, Math.min(1.0, shape.max(Direction.Axis.Y)));
    }

    private static BlockState sanitizePickedState(BlockState state) {
        return sanitizeState(state);
    }

    /**
     * The fill state must be solid placement material, so a sanitized air state is replaced by
     * dirt.
     */
    private static BlockState sanitizeFillState(BlockState state) {
        BlockState sanitized = sanitizeState(state);
        return sanitized.isAir() ? Blocks.DIRT.defaultBlockState() : sanitized;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState sanitizeState(BlockState state) {
        // Blocks with a waterlogged property have it set to false; all other states are returned
        // as they are.
        Property<?> waterlogged = state.getBlock().getStateDefinition().getProperty("waterlogged");
        return waterlogged == null ? state : setProperty(state, (Property) waterlogged, "false");
    }

    /**
     * Percentile of an ascending list by linear interpolation. An empty list gives 0.0, and a
     * single element is returned as it is.
     */
    private static double percentile(List<Double> sortedHeights, int percentile) {
        if (sortedHeights.isEmpty()) {
            return 0.0;
        }
        if (sortedHeights.size() == 1) {
            return sortedHeights.getFirst();
        }
        // Example: [60,62,64,70,80] at 10 gives index 0.4 and 60·0.6+62·0.4 = 60.8; at 90 it gives
        // index 3.6 and 76.0.
        double index = (sortedHeights.size() - 1) * (percentile / 100.0);
        int lower = (int) Math.floor(index);
        int upper = (int) Math.ceil(index);
        if (lower == upper) {
            return sortedHeights.get(lower);
        }
        double blend = index - lower;
        return sortedHeights.get(lower) * (1.0 - blend) + sortedHeights.get(upper) * blend;
    }

    /**
     * Clamps the change to ±maxStep while keeping its direction; a smaller change returns the
     * target unchanged.
     */
    private static double limitStep(double original, double target, double maxStep) {
        double delta = target - original;
        if (delta > maxStep) {
            return original + maxStep;
        }
        if (delta < -maxStep) {
            return original - maxStep;
        }
        return target;
    }

    /**
     * Works on a copy of the custom data, so reading settings never changes the stack.
     */
    private static CompoundTag root(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(ROOT_KEY, Tag.TAG_COMPOUND) ? tag.getCompound(ROOT_KEY) : new CompoundTag();
    }

    /**
     * Stores a block state as its registry id plus each property value as a string, the format
     * readState reads back.
     */
    static CompoundTag writeState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString(NAME_KEY, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag properties = new CompoundTag();
        for (Property<?> property : state.getProperties()) {
            properties.putString(property.getName(), valueName(state, property));
        }
        tag.put(PROPERTIES_KEY, properties);
        return tag;
    }

    /**
     * Unknown or unparsable ids return fallback. Unknown property names and unparsable values are
     * skipped, and the rest keep the block's defaults.
     */
    static BlockState readState(CompoundTag tag, BlockState fallback) {
        ResourceLocation location = ResourceLocation.tryParse(Objects.toString(tag.getString(NAME_KEY), ""));
        if (location == null || !BuiltInRegistries.BLOCK.containsKey(location)) {
            return fallback;
        }
        Block block = BuiltInRegistries.BLOCK.get(location);
        BlockState state = block.defaultBlockState();
        if (tag.contains(PROPERTIES_KEY, Tag.TAG_COMPOUND)) {
            CompoundTag properties = tag.getCompound(PROPERTIES_KEY);
            for (String key : properties.getAllKeys()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(key);
                if (property != null) {
                    state = setProperty(state, property, properties.getString(key));
                }
            }
        }
        // Loaded states pass through the same waterlogged sanitizing as picked and fill states.
        return sanitizeState(state);
    }

    /**
     * A value string the property cannot parse leaves the state unchanged instead of failing.
     */
    private static <T extends Comparable<T>> BlockState setProperty(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value);
        return parsed.map(t -> state.setValue(property, t)).orElse(state);
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Formats as id or id[name=value,...], in the state's property order.
     */
    static String describeState(BlockState state) {
        StringBuilder builder = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getProperties().isEmpty()) {
            builder.append('[');
            boolean first = true;
            for (Property<?> property : state.getProperties()) {
                if (!first) {
                    builder.append(',');
                }
                first = false;
                builder.append(property.getName()).append('=').append(valueName(state, property));
            }
            builder.append(']');
        }
        return builder.toString();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static Component text(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }

    public enum Kernel {
        MEAN_3("3x3 mean", 3),
        MEAN_5("5x5 mean", 5);

        private final String displayName;
        private final int size;

        Kernel(String displayName, int size) {
            this.displayName = displayName;
            this.size = size;
        }

        public String displayName() {
            return displayName;
        }

        int size() {
            return size;
        }

        /**
         * Matches either the constant name or the display name, ignoring case; null or unknown
         * names give MEAN_3, which covers a missing tag key.
         */
        static Kernel byName(String name) {
            if (name != null) {
                for (Kernel kernel : values()) {
                    if (kernel.name().equalsIgnoreCase(name) || kernel.displayName.equalsIgnoreCase(name)) {
                        return kernel;
                    }
                }
            }
            return MEAN_3;
        }
    }

    /**
     * The stored settings for the tool; every instance is normalized by the compact constructor,
     * so consumers never see out-of-range values.
     */
    public record Draft(
            int radius,
            Kernel kernel,
            int iterations,
            int lowPercentile,
            int highPercentile,
            int percentileMargin,
            int localOutlierThreshold,
            int maxStepQuarters,
            int editingLayerIndex,
            List<LayerDraft> layers
    ) {
        public Draft {
            radius = clamp(radius, 1, MAX_RADIUS);
            kernel = kernel == null ? Kernel.MEAN_3 : kernel;
            iterations = clamp(iterations, 1, MAX_ITERATIONS);
            lowPercentile = clamp(lowPercentile, 0, 49);
            // low is capped at 49 and high starts at 51, so after clamping the low percentile
            // always sits below the high one.
            highPercentile = clamp(highPercentile, 51, 100);
            if (lowPercentile >= highPercentile) {
                lowPercentile = Math.min(49, highPercentile - 1);
            }
            percentileMargin = clamp(percentileMargin, 0, 16);
            localOutlierThreshold = clamp(localOutlierThreshold, 0, 16);
            maxStepQuarters = clamp(maxStepQuarters, 1, 16);
            layers = sanitizeLayers(layers);
            // The editing index is checked against the already sanitized list; an out-of-range
            // index becomes -1, meaning no pick is pending.
            editingLayerIndex = editingLayerIndex >= 0 && editingLayerIndex < layers.size() ? editingLayerIndex : -1;
        }

        /**
         * Defaults: radius 8, 3x3 mean, one iteration, 10th–90th percentile band, margin 2,
         * outlier threshold 2, a step of 1 block, and three stone-slab layers.
         */
        public static Draft defaults() {
            return new Draft(8, Kernel.MEAN_3, 1, 10, 90, 2, 2, 4, -1, List.of(
                    new LayerDraft(Blocks.STONE_SLAB.defaultBlockState()),
                    new LayerDraft(Blocks.STONE_SLAB.defaultBlockState()),
                    new LayerDraft(Blocks.STONE_SLAB.defaultBlockState())
            ));
        }

        public Draft withRadius(int radius) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withKernel(Kernel kernel) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withIterations(int iterations) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withLowPercentile(int lowPercentile) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withHighPercentile(int highPercentile) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withPercentileMargin(int percentileMargin) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withLocalOutlierThreshold(int localOutlierThreshold) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withMaxStepQuarters(int maxStepQuarters) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        public Draft withEditingLayerIndex(int editingLayerIndex) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        /**
         * An out-of-range index keeps the layer list as it is but still builds a new Draft.
         */
        public Draft withLayerState(int index, BlockState state) {
            ArrayList<LayerDraft> updated = new ArrayList<>(layers);
            if (index >= 0 && index < updated.size()) {
                updated.set(index, new LayerDraft(state));
            }
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, updated);
        }

        public Draft withLayers(List<LayerDraft> layers) {
            return new Draft(radius, kernel, iterations, lowPercentile, highPercentile, percentileMargin, localOutlierThreshold, maxStepQuarters, editingLayerIndex, layers);
        }

        /**
         * A new layer copies the last layer's state, or stone slab when there are none.
         */
        public Draft addLayer() {
            ArrayList<LayerDraft> updated = new ArrayList<>(layers);
            BlockState state = updated.isEmpty() ? Blocks.STONE_SLAB.defaultBlockState() : updated.getLast().state();
            updated.add(new LayerDraft(state));
            return withLayers(updated);
        }

        public Draft removeLayer(int index) {
            ArrayList<LayerDraft> updated = new ArrayList<>(layers);
            if (index >= 0 && index < updated.size()) {
                updated.remove(index);
            }
            // Removing shifts the later indices, so the pending pick is cleared to avoid assigning
            // a block to the wrong layer.
            return withLayers(updated).withEditingLayerIndex(-1);
        }

        public Draft moveLayer(int index, int delta) {
            int target = index + delta;
            if (index < 0 || index >= layers.size() || target < 0 || target >= layers.size()) {
                // Moves that start or land outside the list return this unchanged, keeping any
                // pending pick.
                return this;
            }
            ArrayList<LayerDraft> updated = new ArrayList<>(layers);
            LayerDraft moving = updated.remove(index);
            updated.add(target, moving);
            return withLayers(updated).withEditingLayerIndex(-1);
        }

        /**
         * The step is stored in quarter blocks; the clamp 1–16 gives 0.25 to 4.0 blocks.
         */
        public double maxStep() {
            return maxStepQuarters / 4.0;
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putInt(RADIUS_KEY, radius);
            tag.putString(KERNEL_KEY, kernel.name());
            tag.putInt(ITERATIONS_KEY, iterations);
            tag.putInt(LOW_PERCENTILE_KEY, lowPercentile);
            tag.putInt(HIGH_PERCENTILE_KEY, highPercentile);
            tag.putInt(PERCENTILE_MARGIN_KEY, percentileMargin);
            tag.putInt(LOCAL_OUTLIER_KEY, localOutlierThreshold);
            tag.putInt(MAX_STEP_QUARTERS_KEY, maxStepQuarters);
            tag.putInt(EDITING_LAYER_INDEX_KEY, editingLayerIndex);
            ListTag layersTag = new ListTag();
            for (LayerDraft layer : layers) {
                layersTag.add(writeState(layer.state()));
            }
            tag.put(LAYERS_KEY, layersTag);
            return tag;
        }

        /**
         * Missing keys fall back to the default values; an empty or null tag yields defaults
         * directly.
         */
        public static Draft fromTag(CompoundTag tag) {
            if (tag == null || tag.isEmpty()) {
                return defaults();
            }
            Draft defaults = defaults();
            List<LayerDraft> layers = defaults.layers;
            // A stored layer list takes priority over the legacy palette, even when the list is
            // empty.
            if (tag.contains(LAYERS_KEY, Tag.TAG_LIST)) {
                ListTag layersTag = tag.getList(LAYERS_KEY, Tag.TAG_COMPOUND);
                ArrayList<LayerDraft> parsed = new ArrayList<>();
                for (int i = 0; i < layersTag.size(); i++) {
                    parsed.add(new LayerDraft(readState(layersTag.getCompound(i), Blocks.STONE_SLAB.defaultBlockState())));
                }
                layers = parsed;
            } else if (tag.contains(PALETTE_KEY, Tag.TAG_COMPOUND)) {
                // Migrate the legacy fixed palette into up to three initial layers.
                CompoundTag paletteTag = tag.getCompound(PALETTE_KEY);
                ArrayList<LayerDraft> migrated = new ArrayList<>();
                for (String key : LEGACY_PALETTE_KEYS) {
                    if (paletteTag.contains(key, Tag.TAG_COMPOUND)) {
                        migrated.add(new LayerDraft(readState(paletteTag.getCompound(key), Blocks.STONE_SLAB.defaultBlockState())));
                    }
                }
                // A palette with none of the legacy keys keeps the default layers.
                if (!migrated.isEmpty()) {
                    layers = migrated;
                }
            }
            return new Draft(
                    tag.contains(RADIUS_KEY, Tag.TAG_INT) ? tag.getInt(RADIUS_KEY) : defaults.radius,
                    Kernel.byName(tag.getString(KERNEL_KEY)),
                    tag.contains(ITERATIONS_KEY, Tag.TAG_INT) ? tag.getInt(ITERATIONS_KEY) : defaults.iterations,
                    tag.contains(LOW_PERCENTILE_KEY, Tag.TAG_INT) ? tag.getInt(LOW_PERCENTILE_KEY) : defaults.lowPercentile,
                    tag.contains(HIGH_PERCENTILE_KEY, Tag.TAG_INT) ? tag.getInt(HIGH_PERCENTILE_KEY) : defaults.highPercentile,
                    tag.contains(PERCENTILE_MARGIN_KEY, Tag.TAG_INT) ? tag.getInt(PERCENTILE_MARGIN_KEY) : defaults.percentileMargin,
                    tag.contains(LOCAL_OUTLIER_KEY, Tag.TAG_INT) ? tag.getInt(LOCAL_OUTLIER_KEY) : defaults.localOutlierThreshold,
                    tag.contains(MAX_STEP_QUARTERS_KEY, Tag.TAG_INT) ? tag.getInt(MAX_STEP_QUARTERS_KEY) : defaults.maxStepQuarters,
                    tag.contains(EDITING_LAYER_INDEX_KEY, Tag.TAG_INT) ? tag.getInt(EDITING_LAYER_INDEX_KEY) : -1,
                    layers
            );
        }
    }

    /**
     * A null state becomes stone slab, and every state is sanitized, so layers never hold
     * waterlogged states.
     */
    public record LayerDraft(BlockState state) {
        public LayerDraft {
            state = sanitizePickedState(state == null ? Blocks.STONE_SLAB.defaultBlockState() : state);
        }
    }

    private record ColumnKey(int x, int z) {
    }

    /**
     * topY is the y of the sampled top block, height is topY plus its surface fraction, and
     * fillState is the block used to raise the column.
     */
    private record ColumnSample(int x, int z, int topY, double height, BlockState fillState) {
    }

    private record SmoothResult(int changedBlocks, int protectedColumns) {
    }

    /**
     * layerIndex -1 means no partial block; fullBlock means the fraction rounded up to a whole
     * block.
     */
    private record QuantizedLayer(int layerIndex, boolean fullBlock) {
    }

    /**
     * With n layers the block is split into n+1 steps: step 0 adds nothing, step n+1 is a full
     * block, and step k uses layer k-1. With three layers, 0.1 gives none, 0.3 gives layer 0, 0.5
     * gives layer 1, 0.7 gives layer 2, and 0.9 gives a full block.
     */
    private static QuantizedLayer quantizedLayer(double fraction, List<LayerDraft> layers) {
        // With no layers the denominator is 1, so the fraction rounds either to nothing or to a
        // full block.
        int denominator = layers.size() + 1;
        int level = (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * denominator);
        if (level <= 0) {
            return new QuantizedLayer(-1, false);
        }
        if (level >= denominator) {
            return new QuantizedLayer(-1, true);
        }
        return new QuantizedLayer(level - 1, false);
    }

    /**
     * Drops null entries and re-creates each layer so its state is sanitized; the result is an
     * immutable list.
     */
    private static java.util.List<LayerDraft> sanitizeLayers(java.util.List<LayerDraft> input) {
        if (input == null || input.isEmpty()) {
            return List.of();
        }
        ArrayList<LayerDraft> result = new ArrayList<>();
        for (LayerDraft layer : input) {
            if (layer != null) {
                result.add(new LayerDraft(layer.state()));
            }
        }
        return java.util.List.copyOf(result);
    }

    /**
     * Whole blocks print as integers; other values print with two decimals in Locale.ROOT, so 6
     * quarters gives 1.50.
     */
    static String formatStep(int quarters) {
        if (quarters % 4 == 0) {
            return Integer.toString(quarters / 4);
        }
        return String.format(Locale.ROOT, "%.2f", quarters / 4.0);
    }

    /**
     * Uses the same n+1 denominator as quantizedLayer, so the label shows the fraction of a block
     * that layer stands for.
     */
    static String layerDisplayName(int index, int layerCount) {
        return (index + 1) + "/" + (layerCount + 1);
    }
}
