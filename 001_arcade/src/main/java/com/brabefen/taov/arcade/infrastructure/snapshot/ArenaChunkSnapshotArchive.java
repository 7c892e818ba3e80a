/*
 * Validates a stored arena chunk snapshot tag against an arena's current config and exposes its
 * chunks for reading. parse checks the format version, space id and level id, and requires a box
 * main area. It also checks that the captured bounds equal bounds recomputed from that box and the
 * build height, and that each chunk is in range, unique and full. It throws
 * IllegalArgumentException at the first failure. The accepted chunks are sorted by x then z and
 * held in an unmodifiable list. Each ChunkEntry keeps its raw NBT and decodes section palettes
 * only on the first blockState call, caching them until releaseDecodedSections drops them.
 */
package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.mojang.serialization.Codec;
import com.brabefen.taov.arcade.runtime.config.ArenaConfig;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Reader for a captured arena chunk snapshot. Block states of each chunk are
 * decoded lazily from the stored chunk NBT.
 */
public final class ArenaChunkSnapshotArchive {
    private final ArenaChunkSnapshotBounds bounds;
    private final List<ChunkEntry> chunks;

    private ArenaChunkSnapshotArchive(
            final ArenaChunkSnapshotBounds bounds,
            final List<ChunkEntry> chunks
    ) {
        this.bounds = bounds;
        this.chunks = chunks;
    }

    public static ArenaChunkSnapshotArchive parse(
            final CompoundTag root,
            final ArenaConfig arena,
            final ServerLevel level
    ) {
        // The public overload takes build heights from the level; the package-private overload
        // accepts them directly.
        Objects.requireNonNull(level, "level");
        return parse(root, arena, level.getMinBuildHeight(), level.getMaxBuildHeight());
    }

    static ArenaChunkSnapshotArchive parse(
            final CompoundTag root,
            final ArenaConfig arena,
            final int minBuildHeight,
            final int maxBuildHeight
    ) {
        Objects.requireNonNull(root, "root");
        Objects.requireNonNull(arena, "arena");
        // getInt yields 0 for a missing key, so a tag without a version fails here too; version-1
        // tags must first go through ArenaChunkSnapshotStore.readAndMigrate, which raises them to
        // FORMAT_VERSION.
        if (root.getInt("format_version") != MinecraftArenaChunkSnapshotService.FORMAT_VERSION) {
            throw new IllegalArgumentException("unsupported arena snapshot format "
                    + root.getInt("format_version"));
        }
        if (!arena.spaceId().value().equals(root.getString("space_id"))) {
            throw new IllegalArgumentException("arena snapshot space id does not match "
                    + arena.spaceId().value());
        }
        if (!arena.levelId().equals(root.getString("level_id"))) {
            throw new IllegalArgumentException("arena snapshot level does not match "
                    + arena.levelId());
        }
        if (!(arena.mainArea() instanceof BoxAreaGeometry box)) {
            throw new IllegalArgumentException("arena snapshots currently require a box main area");
        }
        final var bounds = ArenaChunkSnapshotBounds.fromTag(
                root.getCompound("captured_bounds")
        );
        // Recomputing from the live config means any change to the box or to the world's build
        // height since capture rejects the snapshot.
        final var expected = ArenaChunkSnapshotBounds.from(box, minBuildHeight, maxBuildHeight);
        if (!bounds.equals(expected)) {
            throw new IllegalArgumentException("arena snapshot bounds no longer match the arena config");
        }
        final var chunkTags = root.getList("chunks", Tag.TAG_COMPOUND);
        // Together with the range and duplicate checks in the loop, this ties the stored list to
        // the captured chunk rectangle.
        if (chunkTags.size() != bounds.chunkCount()) {
            throw new IllegalArgumentException("arena snapshot contains " + chunkTags.size()
                    + " chunks but " + bounds.chunkCount() + " are required");
        }

        final Set<Long> positions = new HashSet<>();
        final List<ChunkEntry> chunks = new ArrayList<>(chunkTags.size());
        for (final var element : chunkTags) {
            if (!(element instanceof CompoundTag chunkTag)) {
                throw new IllegalArgumentException("arena snapshot contains a non-compound chunk entry");
            }
            final var pos = new ChunkPos(chunkTag.getInt("xPos"), chunkTag.getInt("zPos"));
            if (pos.x < bounds.minChunkX() || pos.x > bounds.maxChunkX()
                    || pos.z < bounds.minChunkZ() || pos.z > bounds.maxChunkZ()) {
                throw new IllegalArgumentException("arena snapshot contains out-of-bounds chunk " + pos);
            }
            // toLong packs x and z into one long, which serves as the duplicate key.
            if (!positions.add(pos.toLong())) {
                throw new IllegalArgumentException("arena snapshot contains duplicate chunk " + pos);
            }
            final var status = chunkTag.getString("Status");
            // Both the namespaced and the bare spelling of the full status are accepted.
            if (!"minecraft:full".equals(status) && !"full".equals(status)) {
                throw new IllegalArgumentException("arena snapshot chunk is not a full chunk " + pos);
            }
            chunks.add(new ChunkEntry(pos, chunkTag));
        }
        // The x-then-z order matches the order in which the capture service writes chunks, so
        // consumers see a stable order whatever order the file holds.
        chunks.sort(Comparator.comparingInt((ChunkEntry chunk) -> chunk.pos().x)
                .thenComparingInt(chunk -> chunk.pos().z));
        // List.copyOf gives an unmodifiable list, so callers cannot add or remove chunks.
        return new ArenaChunkSnapshotArchive(bounds, List.copyOf(chunks));
    }

    public ArenaChunkSnapshotBounds bounds() {
        return bounds;
    }

    public List<ChunkEntry> chunks() {
        return chunks;
    }

    /**
     * One chunk read directly from the stored snapshot NBT.
     */
    public static final class ChunkEntry {
        private final ChunkPos pos;
        private final CompoundTag tag;
        /**
         * Section palettes keyed by section Y index; null means not yet decoded or released.
         */
        private Map<Integer, PalettedContainer<BlockState>> sections;

        private ChunkEntry(final ChunkPos pos, final CompoundTag tag) {
            this.pos = pos;
            this.tag = tag;
        }

        public ChunkPos pos() {
            return pos;
        }

        public BlockState blockState(final BlockPos pos) {
            // floorDiv keeps negative heights in the right section: y = -1 gives section -1, where
            // plain division would give 0. A section absent from the NBT reads as air.
            final var states = sections().get(Math.floorDiv(pos.getY(), 16));
            if (states == null) {
                return Blocks.AIR.defaultBlockState();
            }
            // Masking with 15 gives the local coordinate in 0..15 even for negatives, for example
            // -1 & 15 = 15; x and z are not checked against this chunk, so the caller must pass a
            // position inside it.
            return states.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
        }

        public ListTag blockEntities() {
            return tag.getList("block_entities", Tag.TAG_COMPOUND);
        }

        public ListTag blockTicks() {
            return tag.getList("block_ticks", Tag.TAG_COMPOUND);
        }

        public ListTag fluidTicks() {
            return tag.getList("fluid_ticks", Tag.TAG_COMPOUND);
        }

        /**
         * Drops decoded section palettes without discarding the chunk NBT,
         * which still provides the block-entity and tick lists.
         */
        public void releaseDecodedSections() {
            // The next blockState call decodes the sections again from the retained NBT.
            sections = null;
        }

        private Map<Integer, PalettedContainer<BlockState>> sections() {
            if (sections != null) {
                return sections;
            }
            final Map<Integer, PalettedContainer<BlockState>> decoded = new HashMap<>();
            final var sectionTags = tag.getList("sections", Tag.TAG_COMPOUND);
            for (final var element : sectionTags) {
                // Sections without a block_states compound are skipped, so their blocks read as
                // air.
                if (!(element instanceof CompoundTag sectionTag)
                        || !sectionTag.contains("block_states", Tag.TAG_COMPOUND)) {
                    continue;
                }
                final var sectionY = sectionTag.getByte("Y");
                // A palette that fails to decode throws with the chunk and section in the message,
                // instead of being read as air.
                final var states = BlockStateCodecHolder.CODEC.parse(
                        NbtOps.INSTANCE,
                        sectionTag.getCompound("block_states")
                ).getOrThrow(message -> new IllegalArgumentException(
                        "failed to decode block states for " + pos + " section " + sectionY + ": " + message
                ));
                decoded.put((int) sectionY, states);
            }
            // The cache is made unmodifiable once the whole chunk has been decoded.
            sections = Map.copyOf(decoded);
            return sections;
        }
    }

    /**
     * The nested holder delays building the codec until the first section decode, because Java
     * initialises a class on first access.
     */
    private static final class BlockStateCodecHolder {
        /**
         * Palettes are read over the block-state registry with section-sized storage, and air is
         * the default state.
         */
        private static final Codec<PalettedContainer<BlockState>> CODEC =
                PalettedContainer.codecRW(
                        Block.BLOCK_STATE_REGISTRY,
                        BlockState.CODEC,
                        PalettedContainer.Strategy.SECTION_STATES,
                        Blocks.AIR.defaultBlockState()
                );
    }
}
