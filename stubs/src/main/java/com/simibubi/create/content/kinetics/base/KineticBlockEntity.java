// Stand-in for Create's KineticBlockEntity: a block entity turning at a stored speed (rpm); no rotation network is simulated.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Degrees turned per tick at the given rpm: 360 degrees per turn over 1200 ticks per minute. */
    public static float convertToAngular(float speed) {
        return speed * 360f / 1200f;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        setChanged();
    }

    /** Stress per rpm, as registered for this block in BlockStressValues.IMPACTS (0 when none). */
    public float calculateStressApplied() {
        return (float) BlockStressValues.getImpact(getBlockState().getBlock());
    }

    /** Declared here so mixins can inject into the kinetic tick. */
    @Override
    public void tick() {
        super.tick();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
    }
}
