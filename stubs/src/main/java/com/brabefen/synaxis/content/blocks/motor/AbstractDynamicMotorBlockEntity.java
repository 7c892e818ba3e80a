// Stand-in for Synaxis' AbstractDynamicMotorBlockEntity: a motor driving a separate companion body (e.g. a rotor); the stand-in applies no torque.
package com.brabefen.synaxis.content.blocks.motor;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractDynamicMotorBlockEntity extends BlockEntity {
    private @Nullable BodyId companionBodyId;
    private double currentSpeed;

    protected AbstractDynamicMotorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Called once per server tick while the motor has a companion; Taov Core's mixin adds to its tail. */
    public void companionServerTick() {
    }

    /** Spin speed in radians per second. */
    public double currentSpeed() {
        return currentSpeed;
    }

    /** The companion body, while it is live. */
    public Optional<BodyId> resolveCompanionBodyId() {
        return Optional.ofNullable(companionBodyId).filter(id -> SynaxisPhysics.body(id).isPresent());
    }

    /** The body this motor sits on (the ground when on no sub-level); empty without a level. */
    public Optional<BodyId> physicsBodyId() {
        return level == null ? Optional.empty() : SynaxisPhysics.bodyAt(level, getBlockPos());
    }
}
