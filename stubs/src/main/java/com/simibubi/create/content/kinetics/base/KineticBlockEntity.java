// Stand-in for Create's KineticBlockEntity: a block entity turning at a stored speed (rpm), taken each tick from a creative motor whose shaft faces it from right next to it; no wider rotation network is simulated.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

    /** Declared here so mixins can inject into the kinetic tick; the speed follows the driving motor. */
    @Override
    public void tick() {
        super.tick();
        float received = receivedSpeed();
        if (received != speed) {
            setSpeed(received);
        }
    }

    /**
     * The speed of a neighbouring creative motor whose shaft faces this block, when this block has
     * a shaft on that side too; 0 with none.
     */
    protected float receivedSpeed() {
        if (level == null) {
            return speed;
        }
        for (Direction side : Direction.values()) {
            BlockPos neighbour = worldPosition.relative(side);
            BlockState motor = level.getBlockState(neighbour);
            if (level.getBlockEntity(neighbour) instanceof CreativeMotorBlockEntity source
                    && motor.getValue(CreativeMotorBlock.FACING) == side.getOpposite()
                    && (!(getBlockState().getBlock() instanceof HorizontalKineticBlock shafts)
                    || shafts.hasShaftTowards(level, worldPosition, getBlockState(), side))) {
                return source.getSpeed();
            }
        }
        return 0.0F;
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
