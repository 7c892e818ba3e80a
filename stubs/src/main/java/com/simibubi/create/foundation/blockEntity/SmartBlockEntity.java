// Stand-in for Create's SmartBlockEntity: a block entity with a per-tick update, a slower lazy tick, and write/read hooks for its saved data.
package com.simibubi.create.foundation.blockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private int lazyTickRate = 10;
    private int lazyTickCounter = 10;
    private boolean initialized;

    public SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Called once per level tick through IBE's ticker: initialize on the first, then lazyTick every lazyTickRate ticks. */
    public void tick() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
        if (--lazyTickCounter <= 0) {
            lazyTickCounter = lazyTickRate;
            lazyTick();
        }
    }

    public void initialize() {
    }

    public void lazyTick() {
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    /** Called when the block entity leaves the level (removed or unloaded). */
    public void remove() {
    }

    /** Called when the block itself is broken or replaced (see IBE.onRemove). */
    public void destroy() {
    }

    /** Called when the block entity stops being valid (here: when it is removed, after remove()). */
    public void invalidate() {
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        remove();
        invalidate();
    }
}
