// Stand-in for Minecraft's LevelChunk: a live view of one chunk of its level's block and block-entity maps, plus its scheduled ticks.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelChunkTicks;

import org.jetbrains.annotations.Nullable;

public class LevelChunk extends ChunkAccess {
    final Level level;
    private final LevelChunkTicks<Block> blockTicks = new LevelChunkTicks<>();
    private final LevelChunkTicks<Fluid> fluidTicks = new LevelChunkTicks<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /**
     * Writes the state: the old block's onRemove, the block entity swap, the new block's onPlace.
     * Neighbours are not told (Level.setBlock does that).
     */
    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return level.writeBlockState(pos, state, isMoving);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    /** This chunk's block entities by position. */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        level.blockEntitiesIn(chunkPos).forEach(blockEntity -> inChunk.put(blockEntity.getBlockPos(), blockEntity));
        return inChunk;
    }

    @Override
    public Set<BlockPos> getBlockEntitiesPos() {
        return getBlockEntities().keySet();
    }

    @Override
    public void setBlockEntity(BlockEntity blockEntity) {
        level.setBlockEntity(blockEntity);
    }

    @Override
    public void removeBlockEntity(BlockPos pos) {
        level.removeBlockEntity(pos);
    }

    public LevelChunkTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelChunkTicks<Fluid> getFluidTicks() {
        return fluidTicks;
    }
}
