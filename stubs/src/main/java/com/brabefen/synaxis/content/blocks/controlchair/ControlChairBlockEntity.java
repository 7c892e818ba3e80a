// Stand-in for Synaxis' ControlChairBlockEntity: the chair a pilot sits in; its session, world placement and view direction come from the session map and the body it rides.
package com.brabefen.synaxis.content.blocks.controlchair;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.input.ControlChairInputManager;
import com.brabefen.synaxis.foundation.input.ControlChairSession;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class ControlChairBlockEntity extends BlockEntity {
    public ControlChairBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Optional<ControlChairSession> session() {
        return level == null ? Optional.empty() : ControlChairInputManager.sessionAt(WorldBlockPos.of(level, getBlockPos()));
    }

    public @Nullable UUID currentPilotId() {
        return session().map(ControlChairSession::playerId).orElse(null);
    }

    public boolean acceptingInput() {
        return session().map(ControlChairSession::acceptingInput).orElse(false);
    }

    /** The body this chair rides; the ground's identity view on no body. */
    public PhysicsBodyView readSelfPhysics() {
        return SynaxisClientPhysics.readSelfRender(level, getBlockPos(), 1.0F).body();
    }

    /** The chair block's centre in world space. */
    public Vector3d position() {
        Vector3d center = new Vector3d(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5);
        return level == null ? center : readSelfPhysics().modelToWorldPosition(center);
    }

    /** The world direction the chair faces (its horizontal facing, turned with its body). */
    public Vector3d front() {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
            ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
        Vector3d front = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        return level == null ? front : readSelfPhysics().orientation().transform(front);
    }

    /** Where the pilot looks, in world space; the chair's front without a session. */
    public Vector3d absViewForward() {
        return session().map(session -> ViewPoseResolver.resolve(session.viewMode(), session.viewYaw(), session.viewPitch(),
            ViewPoseResolver.bodyTransform(readSelfPhysics())).absForward()).orElseGet(this::front);
    }
}
