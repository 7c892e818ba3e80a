// Stand-in for Sable's SubLevel: a body of blocks kept in storage space and placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;

/**
 * The blocks themselves live in the level at storage positions; the sub-level tracks the storage
 * bounds of the blocks added to it (no plot chunks).
 */
public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final Pose3d pose;
    private @Nullable AABBd storageBounds;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, Pose3d pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.pose = pose;
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    /** Grows the storage bounds by the block cell at pos. */
    public void includeBlock(BlockPos pos) {
        AABBd cell = new AABBd(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
        storageBounds = storageBounds == null ? cell : storageBounds.union(cell);
    }

    /** Storage-space bounds of the blocks, or null while the sub-level holds none. */
    public @Nullable AABBdc storageBounds() {
        return storageBounds;
    }

    /** True when the point lies in the blocks' bounds, read either as a storage or as a world point. */
    public boolean contains(Vector3d point) {
        if (storageBounds == null) {
            return false;
        }
        return storageBounds.containsPoint(point)
                || storageBounds.containsPoint(pose.transformPositionInverse(new Vector3d(point)));
    }
}
