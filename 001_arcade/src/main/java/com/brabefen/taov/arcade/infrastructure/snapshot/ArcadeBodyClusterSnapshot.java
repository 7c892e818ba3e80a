/*
 * Packs the blocks of several bodies captured at a seat marker into one NBT snapshot and reads it
 * back. create gives each distinct block state one shared palette slot, and each block stores its
 * slot number. toTag writes the snapshot, and fromTag reverses it, returning empty when the format
 * or any entry is wrong. The strip methods search block entity tags and item stacks at every depth
 * and delete the marker's snapshot key. BodySnapshot and the outer record copy their lists when
 * they are built.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.taov.arcade.TaovArcade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks of a body cluster as a seat marker captured them: one entry per body, each block
 * stored as an offset from its body's anchor and an index into a shared state palette. It lives
 * only on the server; stripFrom* keeps it out of item stacks and blueprints.
 */
public record ArcadeBodyClusterSnapshot(
        String levelId,
        BlockPos markerPos,
        long capturedTick,
        List<BlockState> palette,
        List<BodySnapshot> bodies
) {
    /** Where the seat marker keeps the snapshot among its persistent state fields. */
    private static final String STATE_KEY = TaovArcade.id("seat_marker/body_snapshot_tag").toString();
    /**
     * toTag writes this version, and fromTag rejects any other value, including a missing "format"
     * key, which getInt reads as 0.
     */
    private static final int FORMAT = 1;

    /**
     * The pos is made immutable and both lists are copied, so later changes to the caller's lists
     * or pos don't reach the record; List.copyOf throws on null elements.
     */
    public ArcadeBodyClusterSnapshot {
        markerPos = markerPos.immutable();
        palette = List.copyOf(palette);
        bodies = List.copyOf(bodies);
    }

    /** Equal block states share one palette entry, in first-seen order. */
    public static ArcadeBodyClusterSnapshot create(
            String levelId,
            BlockPos markerPos,
            long gameTime,
            List<UnpackedBodySnapshot> unpacked
    ) {
        // LinkedHashMap keeps first-seen order, so the key order at the end matches the indexes
        // handed out.
        Map<BlockState, Integer> palette = new LinkedHashMap<>();
        List<BodySnapshot> bodies = new ArrayList<>();
        for (UnpackedBodySnapshot body : unpacked) {
            List<BlockSnapshot> blocks = new ArrayList<>();
            for (UnpackedBlockSnapshot block : body.blocks()) {
                // The new index is the map size before insertion, and a repeated state returns its
                // old index; states A, B, A get indexes 0, 1, 0 and a palette of [A, B].
                int index = palette.computeIfAbsent(block.state(), state -> palette.size());
                blocks.add(new BlockSnapshot(block.offset(), index, block.blockEntityTag()));
            }
            bodies.add(new BodySnapshot(body.bodyUuidHint(), body.anchor(), blocks));
        }
        // keySet follows insertion order, so palette position n is exactly the state given index
        // n.
        return new ArcadeBodyClusterSnapshot(levelId, markerPos, gameTime, List.copyOf(palette.keySet()), bodies);
    }

    /** Empty for an empty tag (no snapshot stored) and for any entry that does not decode. */
    public static Optional<ArcadeBodyClusterSnapshot> fromTag(CompoundTag tag) {
        if (tag == null || tag.getInt("format") != FORMAT) {
            return Optional.empty();
        }
        List<BlockState> palette = new ArrayList<>();
        // Read whatever tag type BlockState.CODEC wrote, so the palette does not depend on it.
        for (Tag entry : tag.get("palette") instanceof ListTag list ? list : new ListTag()) {
            // One unreadable palette entry fails the whole snapshot, because every block index
            // after it would point at the wrong state.
            Optional<BlockState> state = BlockState.CODEC.parse(NbtOps.INSTANCE, entry).result();
            if (state.isEmpty()) {
                return Optional.empty();
            }
            palette.add(state.get());
        }
        // The marker is read here but checked only in the final map, so a missing marker still
        // yields empty after the bodies are parsed.
        Optional<BlockPos> marker = NbtUtils.readBlockPos(tag, "marker");
        List<BodySnapshot> bodies = new ArrayList<>();
        for (Tag entry : tag.getList("bodies", Tag.TAG_COMPOUND)) {
            // getList with TAG_COMPOUND gives an empty list when the stored list holds another
            // element type, so this cast only sees compounds.
            CompoundTag bodyTag = (CompoundTag) entry;
            Optional<BlockPos> anchor = NbtUtils.readBlockPos(bodyTag, "anchor");
            if (anchor.isEmpty()) {
                return Optional.empty();
            }
            List<BlockSnapshot> blocks = new ArrayList<>();
            for (Tag blockEntry : bodyTag.getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag blockTag = (CompoundTag) blockEntry;
                int[] offset = blockTag.getIntArray("offset");
                int index = blockTag.getInt("state");
                // The offset must hold exactly three ints, and the index must fall inside the
                // palette; with a palette of 2, index 2 is rejected. A missing "state" reads as 0.
                if (offset.length != 3 || index < 0 || index >= palette.size()) {
                    return Optional.empty();
                }
                // A block_entity entry that is not a compound is treated as absent.
                blocks.add(new BlockSnapshot(new Vec3i(offset[0], offset[1], offset[2]), index,
                        blockTag.contains("block_entity", Tag.TAG_COMPOUND)
                                ? Optional.of(blockTag.getCompound("block_entity")) : Optional.empty()));
            }
            bodies.add(new BodySnapshot(
                    bodyTag.hasUUID("uuid") ? Optional.of(bodyTag.getUUID("uuid")) : Optional.empty(),
                    anchor.get(),
                    blocks));
        }
        return marker.map(pos -> new ArcadeBodyClusterSnapshot(tag.getString("level"), pos, tag.getLong("captured_tick"), palette, bodies));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("format", FORMAT);
        tag.putString("level", levelId);
        tag.put("marker", NbtUtils.writeBlockPos(markerPos));
        tag.putLong("captured_tick", capturedTick);
        ListTag paletteTag = new ListTag();
        // getOrThrow makes toTag throw on a state the codec cannot encode, instead of writing a
        // shorter palette that would shift the indexes.
        palette.forEach(state -> paletteTag.add(BlockState.CODEC.encodeStart(NbtOps.INSTANCE, state).getOrThrow()));
        tag.put("palette", paletteTag);
        ListTag bodiesTag = new ListTag();
        for (BodySnapshot body : bodies) {
            CompoundTag bodyTag = new CompoundTag();
            body.bodyUuidHint().ifPresent(uuid -> bodyTag.putUUID("uuid", uuid));
            bodyTag.put("anchor", NbtUtils.writeBlockPos(body.anchor()));
            ListTag blocksTag = new ListTag();
            for (BlockSnapshot block : body.blocks()) {
                CompoundTag blockTag = new CompoundTag();
                blockTag.putIntArray("offset", new int[] {block.offset().getX(), block.offset().getY(), block.offset().getZ()});
                blockTag.putInt("state", block.stateIndex());
                // The tag is copied, so later edits to the written NBT cannot change the record's
                // stored block entity data.
                block.blockEntityTag().ifPresent(blockEntity -> blockTag.put("block_entity", blockEntity.copy()));
                blocksTag.add(blockTag);
            }
            bodyTag.put("blocks", blocksTag);
            bodiesTag.add(bodyTag);
        }
        tag.put("bodies", bodiesTag);
        return tag;
    }

    /**
     * Counts blocks rather than bodies, so a snapshot whose bodies all have no blocks counts as
     * empty.
     */
    public boolean isEmpty() {
        return blockCount() == 0;
    }

    public int bodyCount() {
        return bodies.size();
    }

    public int blockCount() {
        return bodies.stream().mapToInt(body -> body.blocks().size()).sum();
    }

    /**
     * An index outside the palette gives empty instead of throwing.
     */
    public Optional<BlockState> state(int index) {
        return index >= 0 && index < palette.size() ? Optional.of(palette.get(index)) : Optional.empty();
    }

    /**
     * Removes the seat marker's snapshot field wherever it sits in the tag, so nested block
     * entity data (for example a marker's tag inside another snapshot) is cleaned too.
     */
    public static boolean stripFromBlockEntityTag(CompoundTag tag) {
        if (tag == null) {
            return false;
        }
        boolean removed = false;
        // The keys are copied first because removing from the tag while iterating its live key set
        // would break the loop.
        for (String key : List.copyOf(tag.getAllKeys())) {
            if (key.equals(STATE_KEY)) {
                tag.remove(key);
                removed = true;
            } else if (tag.get(key) instanceof CompoundTag child) {
                // Returns true if the key was removed at any depth; the |= keeps a true result
                // from an earlier key.
                removed |= stripFromBlockEntityTag(child);
            } else if (tag.get(key) instanceof ListTag list) {
                removed |= stripFromList(list);
            }
        }
        return removed;
    }

    /**
     * Lists are walked too, including lists of lists, so compounds nested inside lists are
     * searched as well.
     */
    private static boolean stripFromList(ListTag list) {
        boolean removed = false;
        for (Tag element : list) {
            if (element instanceof CompoundTag child) {
                removed |= stripFromBlockEntityTag(child);
            } else if (element instanceof ListTag inner) {
                removed |= stripFromList(inner);
            }
        }
        return removed;
    }

    /** Rewrites the stack's block entity data only when something was removed. */
    public static boolean stripFromItemStack(ItemStack stack) {
        // A null stack or a stack without block entity data has nothing to strip.
        CustomData data = stack == null ? null : stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data == null) {
            return false;
        }
        // The search runs on a copy, and the stack is written back only when a key was actually
        // removed.
        CompoundTag tag = data.copyTag();
        if (!stripFromBlockEntityTag(tag)) {
            return false;
        }
        stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(tag));
        return true;
    }

    /**
     * Input to create: each block carries its state directly and its offset as a BlockPos.
     */
    public record UnpackedBodySnapshot(Optional<UUID> bodyUuidHint, BlockPos anchor, List<UnpackedBlockSnapshot> blocks) {
    }

    public record UnpackedBlockSnapshot(BlockPos offset, BlockState state, Optional<CompoundTag> blockEntityTag) {
    }

    /**
     * Stored form; the anchor is made immutable and the block list is copied.
     */
    public record BodySnapshot(Optional<UUID> bodyUuidHint, BlockPos anchor, List<BlockSnapshot> blocks) {
        public BodySnapshot {
            anchor = anchor.immutable();
            blocks = List.copyOf(blocks);
        }
    }

    /**
     * stateIndex points into the outer record's palette; use state(index) to get the BlockState.
     */
    public record BlockSnapshot(Vec3i offset, int stateIndex, Optional<CompoundTag> blockEntityTag) {
    }
}
