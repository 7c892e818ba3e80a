// Stand-in for Sable's SubLevel: a body of blocks kept in a storage plot and placed in the world by a pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.primitives.AABBd;
import org.joml.primitives.AABBdc;

/** The blocks live in the level at storage positions inside the plot; the pose maps them to the world. */
public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final Pose3d pose;
    private final Pose3d lastPose;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, Pose3d pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.pose = pose;
        this.lastPose = new Pose3d(pose);
    }

    public abstract LevelPlot getPlot();

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /** The pose at the end of the previous tick. */
    public Pose3d lastPose() {
        return lastPose;
    }

    public void updateLastPose() {
        lastPose.set(pose);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /** Takes the storage block into the plot's box. */
    public void includeBlock(BlockPos pos) {
        getPlot().include(pos);
    }

    /** Storage-space bounds of the blocks, or null while the sub-level holds none. */
    public @Nullable AABBdc storageBounds() {
        BoundingBox3ic box = getPlot().getBoundingBox();
        return box == BoundingBox3i.EMPTY ? null
            : new AABBd(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
    }

    /** True when the point lies in the blocks' bounds, read either as a storage or as a world point. */
    public boolean contains(Vector3d point) {
        AABBdc bounds = storageBounds();
        if (bounds == null) {
            return false;
        }
        return bounds.containsPoint(point) || bounds.containsPoint(pose.transformPositionInverse(new Vector3d(point)));
    }
}
