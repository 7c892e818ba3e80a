// Stand-in for Sable's SubLevelAssemblyHelper: turns blocks into a new sub-level, and notifies around blocks placed in plots.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.platform.SableAssemblyPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Moves the blocks (with their block entities' data) into a new sub-level placed where they
     * were: the anchor block lands on the plot's centre block, which the new pose puts at the
     * anchor's world position. Blocks inside another sub-level's plot keep that sub-level's
     * placement and velocity. Null when the level has no container or no block is solid.
     */
    public static @Nullable ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks, BoundingBox3ic bounds) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        List<BlockPos> solid = new ArrayList<>();
        for (BlockPos pos : blocks) {
            if (bounds.contains(pos.getX(), pos.getY(), pos.getZ()) && !level.getBlockState(pos).isAir()) {
                solid.add(pos.immutable());
            }
        }
        if (solid.isEmpty()) {
            return null;
        }
        ServerSubLevel parent = container.getContaining(anchor);
        Pose3d pose = new Pose3d();
        Vector3d anchorCenter = new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5);
        pose.position().set(parent == null ? anchorCenter : parent.logicalPose().transformPosition(anchorCenter));
        if (parent != null) {
            pose.orientation().set(parent.logicalPose().orientation());
        }
        ServerSubLevel subLevel = (ServerSubLevel) container.allocateNewSubLevel(pose);
        if (parent != null) {
            subLevel.linearVelocity().set(parent.linearVelocity());
            subLevel.angularVelocity().set(parent.angularVelocity());
        }
        BlockPos center = subLevel.getPlot().getCenterBlock();
        SableAssemblyPlatform.INSTANCE.setIgnoreOnPlace(level, true);
        try {
            for (BlockPos pos : solid) {
                BlockPos target = center.offset(pos.getX() - anchor.getX(), pos.getY() - anchor.getY(), pos.getZ() - anchor.getZ());
                BlockState state = level.getBlockState(pos);
                BlockEntity source = level.getBlockEntity(pos);
                CompoundTag data = source == null ? null : source.saveWithoutMetadata(level.registryAccess());
                level.setBlock(target, state, 2);
                BlockEntity moved = level.getBlockEntity(target);
                if (data != null && moved != null) {
                    moved.loadWithComponents(data, level.registryAccess());
                }
                subLevel.includeBlock(target);
            }
            for (BlockPos pos : solid) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
            }
        } finally {
            SableAssemblyPlatform.INSTANCE.setIgnoreOnPlace(level, false);
        }
        subLevel.updateMergedMassData(1.0F);
        container.physicsPipeline().onStatsChanged(subLevel);
        return subLevel;
    }

    /**
     * After a block was set straight into a chunk (whose write already told the plot holding it):
     * with flag 1 the neighbours are told.
     */
    public static void markAndNotifyBlock(Level level, BlockPos pos, LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLimit) {
        if ((flags & 1) != 0 && recursionLimit > 0) {
            level.updateNeighborsAt(pos, newState.getBlock());
        }
    }
}
