// Stand-in for Create's ArmInteractionPoint: a block a mechanical arm takes items from or puts items into, through its item handler capability.
package com.simibubi.create.content.kinetics.mechanicalArm;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class ArmInteractionPoint {
    protected final ArmInteractionPointType type;
    protected Level level;
    protected final BlockPos pos;
    protected BlockState cachedState;
    protected @Nullable ArmAngleTarget cachedAngles;

    public ArmInteractionPoint(ArmInteractionPointType type, Level level, BlockPos pos, BlockState state) {
        this.type = type;
        this.level = level;
        this.pos = pos;
        this.cachedState = state;
    }

    public ArmInteractionPointType getType() {
        return type;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The point still holds a block its type accepts. */
    public boolean isValid() {
        return type.canCreatePoint(level, pos, level.getBlockState(pos));
    }

    protected Direction getInteractionDirection() {
        return Direction.DOWN;
    }

    /** The arm reaches for the top centre of the block. */
    protected Vec3 getInteractionPositionVector() {
        return Vec3.atLowerCornerOf(pos).add(0.5, 1.0, 0.5);
    }

    public ArmAngleTarget getTargetAngles(BlockPos armPos, boolean ceiling) {
        if (cachedAngles == null) {
            cachedAngles = new ArmAngleTarget(armPos, getInteractionPositionVector(), getInteractionDirection(), ceiling);
        }
        return cachedAngles;
    }

    protected @Nullable IItemHandler getHandler() {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity == null ? null : Capabilities.ItemHandler.BLOCK.getCapability(blockEntity, null);
    }

    /** Returns what is left of the stack. */
    public ItemStack insert(ItemStack stack, boolean simulate) {
        IItemHandler handler = getHandler();
        ItemStack remainder = stack;
        for (int slot = 0; handler != null && slot < handler.getSlots() && !remainder.isEmpty(); slot++) {
            remainder = handler.insertItem(slot, remainder, simulate);
        }
        return remainder;
    }

    /** Takes up to amount items from the first non-empty slot. */
    public ItemStack extract(int amount, boolean simulate) {
        IItemHandler handler = getHandler();
        for (int slot = 0; handler != null && slot < handler.getSlots(); slot++) {
            ItemStack taken = handler.extractItem(slot, amount, simulate);
            if (!taken.isEmpty()) {
                return taken;
            }
        }
        return ItemStack.EMPTY;
    }
}
