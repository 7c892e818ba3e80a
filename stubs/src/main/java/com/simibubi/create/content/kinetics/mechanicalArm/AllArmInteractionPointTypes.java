// Stand-in for Create's AllArmInteractionPointTypes: the point kinds the project reuses.
package com.simibubi.create.content.kinetics.mechanicalArm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class AllArmInteractionPointTypes {
    private AllArmInteractionPointTypes() {
    }

    /** A point the arm only puts items into; nothing is ever taken from it. */
    public static class DepositOnlyArmInteractionPoint extends ArmInteractionPoint {
        public DepositOnlyArmInteractionPoint(ArmInteractionPointType type, Level level, BlockPos pos, BlockState state) {
            super(type, level, pos, state);
        }

        @Override
        public ItemStack extract(int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }
    }
}
