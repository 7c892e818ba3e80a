// Stand-in for Sable's LevelPlot: the storage region of a sub-level, a square of chunk columns far from the play area, with the box of its blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Plot n covers chunks [ORIGIN + n * SPAN, ORIGIN + n * SPAN + SIZE) on x and [ORIGIN, ORIGIN +
 * SIZE) on z. The blocks are ordinary blocks of the level at those positions; the plot tracks the
 * chunk columns in use and the box around its non-air blocks.
 */
public class LevelPlot {
    public static final int SIZE_CHUNKS = 16;
    private static final int SPAN_CHUNKS = SIZE_CHUNKS * 2;
    private static final int ORIGIN_CHUNK = 1 << 20;
    private static final int CENTER_Y = 64;

    protected final Level level;
    private final ChunkPos origin;
    private final Map<ChunkPos, ChunkHolder> chunks = new LinkedHashMap<>();
    private BoundingBox3ic boundingBox = BoundingBox3i.EMPTY;

    public LevelPlot(Level level, int index) {
        this.level = level;
        this.origin = new ChunkPos(ORIGIN_CHUNK + index * SPAN_CHUNKS, ORIGIN_CHUNK);
    }

    public Level getLevel() {
        return level;
    }

    /** The middle of the plot; new blocks go around it. */
    public BlockPos getCenterBlock() {
        return new BlockPos(origin.x * 16 + SIZE_CHUNKS * 8, CENTER_Y, origin.z * 16 + SIZE_CHUNKS * 8);
    }

    public ChunkPos getCenterChunk() {
        return new ChunkPos(getCenterBlock());
    }

    /** Block access in plot-local coordinates, (0, 0, 0) being the centre block. */
    public EmbeddedLevelAccessor getEmbeddedLevelAccessor() {
        return new EmbeddedLevelAccessor();
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - origin.x, global.z - origin.z);
    }

    /** In the plot's region, or in a chunk column taken into the plot. */
    public boolean contains(BlockPos pos) {
        int chunkX = Math.floorDiv(pos.getX(), 16) - origin.x;
        int chunkZ = Math.floorDiv(pos.getZ(), 16) - origin.z;
        return chunkX >= 0 && chunkX < SIZE_CHUNKS && chunkZ >= 0 && chunkZ < SIZE_CHUNKS
            || chunks.containsKey(new ChunkPos(chunkX, chunkZ));
    }

    public @Nullable ChunkHolder getChunkHolder(ChunkPos local) {
        return chunks.get(local);
    }

    public ChunkHolder newEmptyChunk(ChunkPos global) {
        ChunkPos local = toLocal(global);
        return chunks.computeIfAbsent(local, ignored -> new ChunkHolder(global));
    }

    /** Takes a block into the plot: its chunk column and the bounding box. */
    public void include(BlockPos pos) {
        newEmptyChunk(new ChunkPos(pos));
        boundingBox = boundingBox == BoundingBox3i.EMPTY
            ? new BoundingBox3i(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())
            : new BoundingBox3i(boundingBox).expandTo(pos.getX(), pos.getY(), pos.getZ());
    }

    /** EMPTY (by identity) while the plot holds no blocks. */
    public BoundingBox3ic getBoundingBox() {
        return boundingBox;
    }

    /** Rescans the plot's chunk columns for non-air blocks. */
    public void updateBoundingBox() {
        BoundingBox3i box = null;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (ChunkHolder holder : chunks.values()) {
            int minX = holder.pos().x * 16;
            int minZ = holder.pos().z * 16;
            for (int x = minX; x < minX + 16; x++) {
                for (int z = minZ; z < minZ + 16; z++) {
                    for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                        if (!level.getBlockState(pos.set(x, y, z)).isAir()) {
                            box = box == null ? new BoundingBox3i(x, y, z, x, y, z) : box.expandTo(x, y, z);
                        }
                    }
                }
            }
        }
        boundingBox = box == null ? BoundingBox3i.EMPTY : box;
    }

    public final class EmbeddedLevelAccessor {
        private BlockPos toLevel(BlockPos local) {
            return getCenterBlock().offset(local.getX(), local.getY(), local.getZ());
        }

        public BlockState getBlockState(BlockPos local) {
            return level.getBlockState(toLevel(local));
        }

        /** Sets the block and takes it into the plot. */
        public boolean setBlock(BlockPos local, BlockState state, int flags) {
            BlockPos pos = toLevel(local);
            boolean changed = level.setBlock(pos, state, flags);
            if (!state.isAir()) {
                include(pos);
            }
            return changed;
        }
    }

    /** A chunk column of the plot in use, by its level (global) position. */
    public record ChunkHolder(ChunkPos pos) {
    }
}
