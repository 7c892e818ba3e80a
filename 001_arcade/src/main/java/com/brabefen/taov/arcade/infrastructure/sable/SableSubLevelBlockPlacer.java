/*
 * Builds a new physics sub-level from block states given at positions relative to a local origin.
 * place drops blocks that are air or have no collision shape, allocates a sub-level at the
 * requested pose, and writes the blocks into its plot chunks centred on the plot's centre block
 * while on-place handling is suppressed. It then sends block updates for every written block,
 * recomputes the plot bounds and mass, and teleports the physics body to the pose. If any stage
 * ends up empty, place removes the allocated sub-level and returns null; if a stage throws, it
 * removes the sub-level and rethrows.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.physics.mass.MassTracker;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.platform.SableAssemblyPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

public final class SableSubLevelBlockPlacer {
    /**
     * The value 3 is Minecraft's neighbour-update flag combined with its client-notify flag.
     */
    private static final int BLOCK_UPDATE_FLAGS = 3;
    private static final int BLOCK_UPDATE_RECURSION_LIMIT = 512;

    private SableSubLevelBlockPlacer() {
    }

    /**
     * Returns null when no solid block remains or when placement produced nothing usable. Throws
     * if the level has no Sable container.
     */
    public static @Nullable ServerSubLevel place(ServerLevel level, Pose3d pose, Collection<BlockPayload> blocks) {
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(pose, "pose");
        Objects.requireNonNull(blocks, "blocks");

        // Filtering happens before allocation, so an all-air or non-colliding payload allocates
        // nothing.
        List<BlockPayload> placeableBlocks = placeableBlocks(level, blocks);
        if (placeableBlocks.isEmpty()) {
            return null;
        }

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            // Thrown before any sub-level exists, so there is nothing to clean up.
            throw new IllegalStateException("No Sable sub-level container is available for this level");
        }

        ServerSubLevel subLevel = null;
        try {
            // The sub-level is built from a new Pose3d made from the caller's pose.
            subLevel = (ServerSubLevel) container.allocateNewSubLevel(new Pose3d(pose));
            List<PlacedBlock> placedBlocks = placeBlocks(level, subLevel, placeableBlocks);
            if (placedBlocks.isEmpty()) {
                container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
                subLevel = null;
                return null;
            }

            if (!finalizePlacement(container, subLevel, pose)) {
                container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
                subLevel = null;
                return null;
            }

            return subLevel;
        } catch (RuntimeException exception) {
            if (subLevel != null && !subLevel.isRemoved()) {
                container.removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            }
            throw exception;
        }
    }

    private static List<PlacedBlock> placeBlocks(ServerLevel level, ServerSubLevel subLevel, Collection<BlockPayload> blocks) {
        BoundingBox3ic localBounds = localBounds(blocks);
        // Every payload position is shifted by one origin, which keeps the structure's shape and
        // centres it on the plot.
        BlockPos storageOrigin = placedBlocksOrigin(subLevel, localBounds);
        ArrayList<PlacedBlock> placedBlocks = new ArrayList<>(blocks.size());
        // The finally block restores normal on-place handling even if a write throws. Neighbour
        // notification waits until every block is written, so updates see the whole structure.
        SableAssemblyPlatform.INSTANCE.setIgnoreOnPlace(level, true);
        try {
            for (BlockPayload block : blocks) {
                BlockPos storagePos = offset(storageOrigin, block.localPos());
                ensureChunk(subLevel, storagePos);
                LevelChunk chunk = level.getChunk(
                        SectionPos.blockToSectionCoord(storagePos.getX()),
                        SectionPos.blockToSectionCoord(storagePos.getZ()));
                // A null previous state is recorded as air, so notification always has an old
                // state to compare against.
                BlockState oldState = chunk.setBlockState(storagePos, block.state(), false);
                placedBlocks.add(new PlacedBlock(
                        storagePos,
                        block.state(),
                        oldState == null ? Blocks.AIR.defaultBlockState() : oldState));
            }
        } finally {
            SableAssemblyPlatform.INSTANCE.setIgnoreOnPlace(level, false);
        }

        notifyPlacedBlocks(level, placedBlocks);
        return placedBlocks;
    }

    private static boolean finalizePlacement(ServerSubLevelContainer container, ServerSubLevel subLevel, Pose3d pose) {
        // Bounds are checked both before and after the plot recomputes them. Either check failing
        // sends place back to removing the sub-level.
        if (!hasNonEmptyPlotBounds(subLevel)) {
            return false;
        }

        subLevel.getPlot().updateBoundingBox();
        if (!hasNonEmptyPlotBounds(subLevel)) {
            return false;
        }

        SubLevelPhysicsSystem physicsSystem = container.physicsSystem();
        subLevel.updateMergedMassData(1.0F);
        // The physics pipeline is told about the body only once it has a centre of mass and a
        // finite, positive mass.
        if (!hasValidSelfMass(subLevel)) {
            return false;
        }

        physicsSystem.getPipeline().onStatsChanged(subLevel);
        physicsSystem.getPipeline().teleport(subLevel, pose.position(), pose.orientation());
        subLevel.updateLastPose();
        return true;
    }

    private static void notifyPlacedBlocks(ServerLevel level, List<PlacedBlock> placedBlocks) {
        for (PlacedBlock placedBlock : placedBlocks) {
            BlockPos pos = placedBlock.storagePos();
            LevelChunk chunk = level.getChunk(
                    SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
            SubLevelAssemblyHelper.markAndNotifyBlock(
                    level,
                    pos,
                    chunk,
                    placedBlock.oldState(),
                    placedBlock.state(),
                    BLOCK_UPDATE_FLAGS,
                    BLOCK_UPDATE_RECURSION_LIMIT);
        }
    }

    /**
     * Creates an empty plot chunk when none exists, so the level.getChunk call that follows finds
     * storage for the write.
     */
    private static void ensureChunk(ServerSubLevel subLevel, BlockPos storagePos) {
        ServerLevelPlot plot = subLevel.getPlot();
        ChunkPos globalChunk = new ChunkPos(storagePos);
        ChunkPos localChunk = plot.toLocal(globalChunk);
        if (plot.getChunkHolder(localChunk) == null) {
            plot.newEmptyChunk(globalChunk);
        }
    }

    private static List<BlockPayload> placeableBlocks(ServerLevel level, Collection<BlockPayload> blocks) {
        return blocks.stream()
                .filter(block -> isPhysicalBlock(level, block))
                .toList();
    }

    /**
     * Collision is evaluated at the payload's local position in the target level.
     */
    private static boolean isPhysicalBlock(ServerLevel level, BlockPayload block) {
        return !block.state().isAir() && !block.state().getCollisionShape(level, block.localPos()).isEmpty();
    }

    private static boolean hasNonEmptyPlotBounds(ServerSubLevel subLevel) {
        return subLevel.getPlot().getBoundingBox() != BoundingBox3i.EMPTY
                && subLevel.getPlot().getBoundingBox().volume() > 0;
    }

    private static boolean hasValidSelfMass(ServerSubLevel subLevel) {
        MassTracker massTracker = subLevel.getSelfMassTracker();
        if (massTracker == null || massTracker.getCenterOfMass() == null) {
            return false;
        }

        double mass = massTracker.getMass();
        return Double.isFinite(mass) && mass > 0.0D;
    }

    /**
     * An empty input returns the EMPTY sentinel, detected through min still being
     * Integer.MAX_VALUE.
     */
    private static BoundingBox3ic localBounds(Collection<BlockPayload> blocks) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPayload block : blocks) {
            BlockPos pos = block.localPos();
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        if (minX == Integer.MAX_VALUE) {
            return BoundingBox3i.EMPTY;
        }

        return new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Integer division truncates toward zero. For example, local x from 0 to 3 gives centerX 1, so
     * blocks land from centre-1 to centre+2, and x from -3 to 0 gives -1 as well.
     */
    private static BlockPos placedBlocksOrigin(ServerSubLevel subLevel, BoundingBox3ic localBounds) {
        BlockPos center = subLevel.getPlot().getCenterBlock();
        if (localBounds == BoundingBox3i.EMPTY || localBounds.volume() <= 0) {
            return center;
        }

        int centerX = (localBounds.minX() + localBounds.maxX()) / 2;
        int centerY = (localBounds.minY() + localBounds.maxY()) / 2;
        int centerZ = (localBounds.minZ() + localBounds.maxZ()) / 2;
        return new BlockPos(
                center.getX() - centerX,
                center.getY() - centerY,
                center.getZ() - centerZ);
    }

    private static BlockPos offset(BlockPos origin, BlockPos localPos) {
        return new BlockPos(
                origin.getX() + localPos.getX(),
                origin.getY() + localPos.getY(),
                origin.getZ() + localPos.getZ());
    }

    /**
     * The position is stored as an immutable copy, so later changes to a mutable BlockPos passed
     * in do not move the block.
     */
    public record BlockPayload(
            BlockPos localPos,
            BlockState state
    ) {
        public BlockPayload {
            localPos = Objects.requireNonNull(localPos, "localPos").immutable();
            state = Objects.requireNonNull(state, "state");
        }
    }

    /**
     * Remembers the state that was replaced, so notifyPlacedBlocks can report the change from old
     * to new.
     */
    private record PlacedBlock(
            BlockPos storagePos,
            BlockState state,
            BlockState oldState
    ) {
    }
}
