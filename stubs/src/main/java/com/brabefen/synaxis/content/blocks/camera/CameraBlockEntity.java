// Stand-in for Synaxis' CameraBlockEntity: a camera block looking out of its front face, turned with the body it rides.
package com.brabefen.synaxis.content.blocks.camera;

import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class CameraBlockEntity extends BlockEntity {
    public CameraBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    private PhysicsRenderView body() {
        return SynaxisClientPhysics.readSelfRender(level, getBlockPos(), 1.0F);
    }

    /** The block's centre in world space. */
    public Vec3 position() {
        Vector3d center = new Vector3d(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5);
        if (level != null) {
            body().modelToWorldPosition(center);
        }
        return new Vec3(center.x, center.y, center.z);
    }

    /** The facing of the block (north without one), in world space. */
    public Vec3 worldForward() {
        BlockState state = getBlockState();
        Direction facing = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.NORTH;
        Vector3d forward = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        if (level != null) {
            body().orientation().transform(forward);
        }
        return new Vec3(forward.x, forward.y, forward.z);
    }
}
