// Stand-in for Synaxis' JetBlockEntity: a jet (a thruster) block entity; the stand-in applies no forces.
package com.brabefen.synaxis.content.blocks.jet;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class JetBlockEntity extends BlockEntity {
    private double thrust;

    public JetBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Current thrust (force units); nothing in the stand-in applies it. */
    public double thrust() {
        return thrust;
    }

    /** Called once per server tick by the block's ticker; Taov Core's mixin adds to its tail. */
    public void serverTick() {
    }

    /** The body this block sits on (the ground when on no sub-level); empty without a level. */
    public Optional<BodyId> physicsBodyId() {
        return level == null ? Optional.empty() : SynaxisPhysics.bodyAt(level, getBlockPos());
    }
}
