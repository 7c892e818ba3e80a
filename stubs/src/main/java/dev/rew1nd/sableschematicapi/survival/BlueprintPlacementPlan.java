// Stand-in for the Sable schematic API's placement plan: where a blueprint goes (its first sub-level's
// rotation point at the pose's position, turned by the pose's orientation).
package dev.rew1nd.sableschematicapi.survival;

import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import net.minecraft.core.BlockPos;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public record BlueprintPlacementPlan(SableBlueprint blueprint, Pose3d pose) {
    public static BlueprintPlacementPlan forPose(SableBlueprint blueprint, Pose3d pose) {
        return new BlueprintPlacementPlan(blueprint, pose);
    }

    /** The world pose of a saved sub-level whose storage minimum is placed at origin. */
    public Pose3d poseFor(SableBlueprint.SubLevelData data, BlockPos origin) {
        Vector3d position = pose.orientation().transform(new Vector3d(data.position())).add(pose.position());
        Quaterniond orientation = new Quaterniond(pose.orientation()).mul(data.orientation());
        Vector3d pivot = new Vector3d(data.pivot()).add(origin.getX(), origin.getY(), origin.getZ());
        return new Pose3d(position, orientation, pivot, new Vector3d(1, 1, 1));
    }

    /** World box around every block once placed; all zero for a blueprint without blocks. */
    public BoundingBox3d bounds() {
        Vector3d min = new Vector3d(Double.POSITIVE_INFINITY), max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (SableBlueprint.SubLevelData data : blueprint.subLevels()) {
            Pose3d placed = poseFor(data, BlockPos.ZERO);
            for (SableBlueprint.BlockData block : data.blocks()) {
                BlockPos p = block.localPos();
                for (int corner = 0; corner < 8; corner++) {
                    Vector3d point = placed.transformPosition(new Vector3d(p.getX() + (corner & 1), p.getY() + (corner >> 1 & 1), p.getZ() + (corner >> 2 & 1)));
                    min.min(point);
                    max.max(point);
                }
            }
        }
        if (min.x > max.x) return new BoundingBox3d(0, 0, 0, 0, 0, 0);
        return new BoundingBox3d(min.x, min.y, min.z, max.x, max.y, max.z);
    }
}
