// Stand-in for Sable's SubLevelEntityCollision: entity-versus-sub-level collision, taking the entity as its feet: motion that would carry them into a body's block stops.
package dev.ryanhcode.sable.sublevel.entity_collision;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SubLevelEntityCollision {
    private SubLevelEntityCollision() {
    }

    public static CollisionInfo collide(Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink) {
        CollisionInfo info = new CollisionInfo();
        info.motion = collisionMotion;
        SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
        if (container == null) {
            return info;
        }
        Vec3 target = entity.position().add(collisionMotion);
        for (SubLevel subLevel : container.getAllSubLevels()) {
            // A body's blocks are stored at their plot positions; its pose maps them into the world.
            // Only a cell of its own plot counts, as for Level.clip: far from the body the mapped
            // cell can fall in another body's plot.
            Vector3d local = subLevel.logicalPose().transformPositionInverse(new Vector3d(target.x, target.y, target.z));
            BlockPos cell = BlockPos.containing(local.x, local.y, local.z);
            if (subLevel.getPlot().contains(cell) && !entity.level().getBlockState(cell).isAir()) {
                info.motion = Vec3.ZERO;
            }
        }
        return info;
    }

    public static class CollisionInfo {
        public Vec3 motion;
    }
}
