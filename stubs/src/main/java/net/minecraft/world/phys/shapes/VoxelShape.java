// Stand-in for Minecraft's VoxelShape: a block's shape as a list of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The highest coordinate along the axis; 0 for an empty shape. */
    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(box -> axis.choose(box.maxX, box.maxY, box.maxZ)).max().orElse(0.0D);
    }

    public double min(Direction.Axis axis) {
        return boxes.stream().mapToDouble(box -> axis.choose(box.minX, box.minY, box.minZ)).min().orElse(0.0D);
    }

    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z),
                max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }
}
