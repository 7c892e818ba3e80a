/*
 * Lets a player clear chosen block types from a sphere or box around the block they are aiming at,
 * with the settings stored as a draft in the stack's custom data. handleLeftClick adds the aimed
 * block's id to the draft, shift-use opens an editor built from the current draft, and plain use
 * runs execute. Every read goes through Draft.fromTag and every write through writeDraft, so
 * clamped sizes and sanitized ids are re-applied on each round trip. Each cleared position is
 * passed to ArenaWorldMutationTracker, and a single run stops after MAX_CHANGED_BLOCKS removals.
 */
package com.brabefen.taov.arcade.content.editing;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArenaWorldMutationTracker;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Right-click executes; shift+right-click opens the draft editor; left-click adds targeted blocks. */
public final class TerrainEditorItem extends Item implements HeldItemUIMenuType.HeldItemUI {
    public static final String ID = "terrain_editor";

    private static final String ROOT_KEY = "TaovArcadeTerrainEditor";
    private static final String SHAPE_KEY = "Shape";
    private static final String RADIUS_KEY = "Radius";
    private static final String SIZE_X_KEY = "SizeX";
    private static final String SIZE_Y_KEY = "SizeY";
    private static final String SIZE_Z_KEY = "SizeZ";
    private static final String BLOCK_IDS_KEY = "BlockIds";
    /**
     * Caps enforced by the Draft constructor: radius 1..48 and each box edge 1..96.
     * MAX_CHANGED_BLOCKS bounds one execute call, and MAX_RANGE is the aim distance in blocks.
     */
    private static final int MAX_RADIUS = 48;
    private static final int MAX_BOX_SIZE = 96;
    private static final int MAX_CHANGED_BLOCKS = 131_072;
    private static final double MAX_RANGE = 128.0D;

    public TerrainEditorItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Sneaking takes priority over executing, so shift-use only opens the editor and never
        // clears blocks. The menu is opened on the server side only, while the client returns
        // CONSUME.
        if (player.isShiftKeyDown()) {
            if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
                HeldItemUIMenuType.openUI(serverPlayer, hand);
            }
            return new InteractionResultHolder<>(level.isClientSide() ? InteractionResult.CONSUME : InteractionResult.SUCCESS, stack);
        }
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            execute(serverLevel, serverPlayer, stack);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public ModularUI createUI(HeldItemUIMenuType.HeldItemUIHolder holder) {
        // The editor starts from the normalized draft, so a stack with no stored data opens with
        // the defaults.
        return TerrainEditorUiRenderer.render(holder, draft(holder.itemStack));
    }

    public static Draft draft(ItemStack stack) {
        return Draft.fromTag(root(stack));
    }

    public static CompoundTag draftTag(ItemStack stack) {
        return draft(stack).toTag();
    }

    public static void writeDraft(ItemStack stack, CompoundTag tag) {
        // Parsing the incoming tag before storing it clamps sizes and sanitizes ids, whatever the
        // editor sends. Only the ROOT_KEY entry of the custom data is replaced.
        Draft draft = Draft.fromTag(tag);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, data -> data.put(ROOT_KEY, draft.toTag()));
    }

    public static void execute(ServerLevel level, ServerPlayer player, ItemStack stack) {
        Draft draft = draft(stack);
        // An empty block list is refused before aiming, so a run with nothing to match never scans
        // a volume.
        if (draft.blockIds().isEmpty()) {
            player.displayClientMessage(text("terrain_editor.message.no_blocks").copy().withStyle(ChatFormatting.YELLOW), true);
            return;
        }

        // The ray ignores fluids (last argument false) and uses partial tick 0. A miss or an
        // entity hit falls through to the no-target message.
        HitResult hit = player.pick(MAX_RANGE, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            // The centre is the exact hit point on the block face, not the block's own corner, so
            // the shape is placed around where the ray struck.
            Vec3 center = blockHit.getLocation();
            int changed = clear(level, center, draft);
            player.displayClientMessage(text("terrain_editor.message.cleared", changed).copy().withStyle(ChatFormatting.GREEN), true);
            return;
        }

        player.displayClientMessage(text("terrain_editor.message.no_target").copy().withStyle(ChatFormatting.YELLOW), true);
    }

    public static boolean handleLeftClick(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        ItemStack stack = player.getItemInHand(hand);
        // A false return means the click was not handled here: the hand holds another item, or the
        // player is sneaking. Every path past this check returns true, including a click on air.
        if (!(stack.getItem() instanceof TerrainEditorItem) || player.isShiftKeyDown()) {
            return false;
        }

        BlockState state = player.level().getBlockState(pos);
        if (state.isAir()) {
            player.displayClientMessage(text("terrain_editor.message.no_target").copy().withStyle(ChatFormatting.YELLOW), true);
            return true;
        }

        Draft draft = draft(stack);
        // The id set is copied into a mutable set so the new id can be added. The add result tells
        // whether the id was new, which picks the message colour. A duplicate still rewrites the
        // draft.
        LinkedHashSet<String> ids = new LinkedHashSet<>(draft.blockIds());
        String id = blockId(state);
        boolean added = ids.add(id);
        writeDraft(stack, draft.withBlockIds(ids).toTag());
        // Marks the inventory changed after the stack's custom data was rewritten in place.
        player.getInventory().setChanged();
        player.displayClientMessage(
                text(added ? "terrain_editor.message.block_added" : "terrain_editor.message.block_already_added", id)
                        .copy()
                        .withStyle(added ? ChatFormatting.GREEN : ChatFormatting.YELLOW),
                true
        );
        return true;
    }

    private static int clear(ServerLevel level, Vec3 center, Draft draft) {
        Set<String> targets = draft.blockIds();
        Bounds bounds = Bounds.forDraft(center, draft);
        int changed = 0;
        // Scans the whole axis-aligned bounds. A sphere is then trimmed by contains, while a box
        // keeps every position because BOX.contains always returns true.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                    // The limit is checked before each position, so at most MAX_CHANGED_BLOCKS
                    // blocks are cleared. Only actual removals count toward it, not positions
                    // skipped by the shape or block filters.
                    if (changed >= MAX_CHANGED_BLOCKS) {
                        return changed;
                    }
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!draft.shape().contains(center, pos, draft)) {
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    // Matching uses the registry key string, so every state of a listed block type
                    // is cleared whatever its properties.
                    if (state.isAir() || !targets.contains(blockId(state))) {
                        continue;
                    }
                    // UPDATE_ALL notifies neighbours and clients as for a normal block change.
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    ArenaWorldMutationTracker.recordDestroyedBlock(level, pos);
                    changed++;
                }
            }
        }
        return changed;
    }

    private static String blockId(BlockState state) {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static CompoundTag root(ItemStack stack) {
        // Works on a copy of the custom data. A missing or non-compound entry yields an empty tag,
        // which Draft.fromTag maps to the defaults.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(ROOT_KEY, Tag.TAG_COMPOUND) ? tag.getCompound(ROOT_KEY) : new CompoundTag();
    }

    private static Component text(String key, Object... args) {
        return TaovArcade.UI_TEXT.text(key, args);
    }

    public enum Shape {
        SPHERE("sphere"),
        BOX("box");

        private final String serializedName;

        Shape(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        boolean contains(Vec3 center, BlockPos pos, Draft draft) {
            if (this == BOX) {
                return true;
            }
            // Distances are measured from block centres (+0.5). For example, with centre (0.5,
            // 64.0, 0.5) and radius 5, block (3, 64, 4) gives 3² + 0.5² + 4² = 25.25 > 25, so it
            // is excluded.
            double radius = draft.radius();
            double dx = pos.getX() + 0.5D - center.x();
            double dy = pos.getY() + 0.5D - center.y();
            double dz = pos.getZ() + 0.5D - center.z();
            return dx * dx + dy * dy + dz * dz <= radius * radius;
        }

        /**
         * Matches either the enum name that toTag writes or the lowercase serialized name,
         * ignoring case. Null, empty or unknown names fall back to SPHERE.
         */
        static Shape byName(String name) {
            if (name == null) {
                return SPHERE;
            }
            for (Shape shape : values()) {
                if (shape.name().equalsIgnoreCase(name) || shape.serializedName.equalsIgnoreCase(name)) {
                    return shape;
                }
            }
            return SPHERE;
        }
    }

    public record Draft(Shape shape, int radius, int sizeX, int sizeY, int sizeZ, Set<String> blockIds) {

        /**
         * Every construction path, including the with-copies and fromTag, passes through here. For
         * example, a radius of 0 becomes 1 and a size of 200 becomes 96.
         */
        public Draft {
            shape = shape == null ? Shape.SPHERE : shape;
            radius = clamp(radius, 1, MAX_RADIUS);
            sizeX = clamp(sizeX, 1, MAX_BOX_SIZE);
            sizeY = clamp(sizeY, 1, MAX_BOX_SIZE);
            sizeZ = clamp(sizeZ, 1, MAX_BOX_SIZE);
            blockIds = sanitizeBlockIds(blockIds);
        }

        public static Draft defaults() {
            return new Draft(Shape.SPHERE, 8, 9, 9, 9, Set.of("minecraft:stone", "minecraft:dirt"));
        }

        public Draft withShape(Shape shape) {
            return new Draft(shape, radius, sizeX, sizeY, sizeZ, blockIds);
        }

        public Draft withRadius(int radius) {
            return new Draft(shape, radius, sizeX, sizeY, sizeZ, blockIds);
        }

        public Draft withSize(int sizeX, int sizeY, int sizeZ) {
            return new Draft(shape, radius, sizeX, sizeY, sizeZ, blockIds);
        }

        public Draft withBlockIds(Set<String> blockIds) {
            return new Draft(shape, radius, sizeX, sizeY, sizeZ, blockIds);
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString(SHAPE_KEY, shape.name());
            tag.putInt(RADIUS_KEY, radius);
            tag.putInt(SIZE_X_KEY, sizeX);
            tag.putInt(SIZE_Y_KEY, sizeY);
            tag.putInt(SIZE_Z_KEY, sizeZ);
            ListTag blocks = new ListTag();
            blockIds.forEach(id -> blocks.add(StringTag.valueOf(id)));
            tag.put(BLOCK_IDS_KEY, blocks);
            return tag;
        }

        public static Draft fromTag(CompoundTag tag) {
            // A stack that was never edited has an empty root tag, so it gets the full defaults,
            // including stone and dirt.
            if (tag == null || tag.isEmpty()) {
                return defaults();
            }
            LinkedHashSet<String> ids = new LinkedHashSet<>();
            // A missing list falls back to the default blocks; an explicit empty list stays empty.
            boolean hasBlockList = tag.contains(BLOCK_IDS_KEY, Tag.TAG_LIST);
            if (hasBlockList) {
                ListTag list = tag.getList(BLOCK_IDS_KEY, Tag.TAG_STRING);
                for (int i = 0; i < list.size(); i++) {
                    ids.add(list.getString(i));
                }
            }
            // Each field missing or of the wrong tag type falls back to its default on its own
            // (radius 8, sizes 9), and the constructor then clamps whatever was read.
            return new Draft(
                    Shape.byName(tag.getString(SHAPE_KEY)),
                    tag.contains(RADIUS_KEY, Tag.TAG_INT) ? tag.getInt(RADIUS_KEY) : 8,
                    tag.contains(SIZE_X_KEY, Tag.TAG_INT) ? tag.getInt(SIZE_X_KEY) : 9,
                    tag.contains(SIZE_Y_KEY, Tag.TAG_INT) ? tag.getInt(SIZE_Y_KEY) : 9,
                    tag.contains(SIZE_Z_KEY, Tag.TAG_INT) ? tag.getInt(SIZE_Z_KEY) : 9,
                    hasBlockList ? ids : defaults().blockIds
            );
        }
    }

    private record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        static Bounds forDraft(Vec3 center, Draft draft) {
            int halfX;
            int halfY;
            int halfZ;
            // A sphere uses its radius on every axis, so radius 8 at centre x 10.3 spans x 2..18.
            // A box uses size/2 either side of the centre, so size 9 spans 9 blocks, while size 10
            // gives half 5 and spans 11.
            if (draft.shape() == Shape.SPHERE) {
                halfX = draft.radius();
                halfY = draft.radius();
                halfZ = draft.radius();
            } else {
                halfX = draft.sizeX() / 2;
                halfY = draft.sizeY() / 2;
                halfZ = draft.sizeZ() / 2;
            }
            // Flooring rather than casting keeps negative coordinates on the correct block: -0.5
            // maps to -1, not 0.
            int cx = (int) Math.floor(center.x());
            int cy = (int) Math.floor(center.y());
            int cz = (int) Math.floor(center.z());
            return new Bounds(cx - halfX, cy - halfY, cz - halfZ, cx + halfX, cy + halfY, cz + halfZ);
        }
    }

    private static Set<String> sanitizeBlockIds(Set<String> values) {
        // Returns an unmodifiable set. Ids that sanitize to blank are dropped, and duplicates that
        // differ only in case or spacing collapse into one entry.
        if (values == null || values.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (String value : values) {
            String id = sanitizeBlockId(value);
            if (!id.isBlank()) {
                ids.add(id);
            }
        }
        return Set.copyOf(ids);
    }

    static String sanitizeBlockId(String value) {
        // Trims and lowercases before parsing. For example, " Stone " becomes "stone", which
        // parses with the default namespace to "minecraft:stone". Text that does not parse as a
        // resource location returns "" and is dropped by the caller.
        String id = Objects.toString(value, "").trim().toLowerCase(Locale.ROOT);
        if (id.isBlank()) {
            return "";
        }
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? "" : location.toString();
    }

    static List<String> mutableBlockIds(Draft draft) {
        // Returns a fresh list, since the draft's own set is unmodifiable and cannot be edited in
        // place.
        return new ArrayList<>(draft.blockIds());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
