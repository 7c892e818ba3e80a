// Stand-in for Sable's RapierVoxelColliderBakery: one voxel collider per block state, created in the stand-in Rapier and cached for the whole process.
package dev.ryanhcode.sable.physics.impl.rapier.collider;

import dev.ryanhcode.sable.physics.impl.rapier.Rapier3D;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class RapierVoxelColliderBakery {
    private static final Map<BlockState, RapierVoxelColliderData> BAKED = new HashMap<>();

    public RapierVoxelColliderData buildPhysicsDataForBlock(BlockState state) {
        synchronized (BAKED) {
            return BAKED.computeIfAbsent(state, ignored -> new RapierVoxelColliderData(Rapier3D.createVoxelCollider()));
        }
    }
}
