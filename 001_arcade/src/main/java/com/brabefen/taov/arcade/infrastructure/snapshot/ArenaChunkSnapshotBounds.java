package com.brabefen.taov.arcade.infrastructure.snapshot;

import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * The block box an arena snapshot covers, inclusive on every side. Corners are floored the same
 * way MinecraftArenaDirtyChunkTracker floors them, so max 10.5 includes block 10 and not 11. Y is
 * clamped to the level's build range, e.g. -64..319.
 */
public record ArenaChunkSnapshotBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    /** An empty box throws IllegalArgumentException, the same failure the archive parser uses. */
    public ArenaChunkSnapshotBounds {
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            throw new IllegalArgumentException("arena snapshot bounds are empty: (" + minX + "," + minY + "," + minZ
                    + ")..(" + maxX + "," + maxY + "," + maxZ + ")");
        }
    }

    /** maxBuildHeight is exclusive, as Level.getMaxBuildHeight() reports it. */
    public static ArenaChunkSnapshotBounds from(BoxAreaGeometry box, int minBuildHeight, int maxBuildHeight) {
        return new ArenaChunkSnapshotBounds(
                floor(box.minX()),
                Math.max(floor(box.minY()), minBuildHeight),
                floor(box.minZ()),
                floor(box.maxX()),
                Math.min(floor(box.maxY()), maxBuildHeight - 1),
                floor(box.maxZ())
        );
    }

    public static ArenaChunkSnapshotBounds fromTag(CompoundTag tag) {
        return new ArenaChunkSnapshotBounds(
                tag.getInt("min_x"), tag.getInt("min_y"), tag.getInt("min_z"),
                tag.getInt("max_x"), tag.getInt("max_y"), tag.getInt("max_z"));
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("min_x", minX);
        tag.putInt("min_y", minY);
        tag.putInt("min_z", minZ);
        tag.putInt("max_x", maxX);
        tag.putInt("max_y", maxY);
        tag.putInt("max_z", maxZ);
        return tag;
    }

    // floorDiv keeps negative coordinates in the right chunk: x = -1 is chunk -1, x = -17 is -2.
    public int minChunkX() {
        return Math.floorDiv(minX, 16);
    }

    public int maxChunkX() {
        return Math.floorDiv(maxX, 16);
    }

    public int minChunkZ() {
        return Math.floorDiv(minZ, 16);
    }

    public int maxChunkZ() {
        return Math.floorDiv(maxZ, 16);
    }

    public int chunkCount() {
        return (maxChunkX() - minChunkX() + 1) * (maxChunkZ() - minChunkZ() + 1);
    }

    /** The box clipped to one chunk column, inclusive. */
    public int minXInChunk(int chunkX) {
        return Math.max(minX, chunkX * 16);
    }

    public int maxXInChunk(int chunkX) {
        return Math.min(maxX, chunkX * 16 + 15);
    }

    public int minZInChunk(int chunkZ) {
        return Math.max(minZ, chunkZ * 16);
    }

    public int maxZInChunk(int chunkZ) {
        return Math.min(maxZ, chunkZ * 16 + 15);
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }
}
