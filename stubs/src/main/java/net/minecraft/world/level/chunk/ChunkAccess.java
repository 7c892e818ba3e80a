// Stand-in for Minecraft's ChunkAccess: a 16x16 column of the world, read and written by position.
package net.minecraft.world.level.chunk;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    /**
     * Fixed at FULL here; in Minecraft a chunk still being generated reports its earlier status.
     */
    public ChunkStatus getPersistedStatus() {
        return ChunkStatus.FULL;
    }

    /** The previous state, or null when nothing changed. */
    public abstract @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving);

    public abstract void setBlockEntity(BlockEntity blockEntity);

    public abstract void removeBlockEntity(BlockPos pos);

    public abstract Set<BlockPos> getBlockEntitiesPos();

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }
}
