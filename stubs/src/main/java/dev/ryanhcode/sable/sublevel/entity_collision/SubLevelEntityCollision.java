// Stand-in for Sable's SubLevelEntityCollision: entity-versus-sub-level collision; the stand-in has no sub-level collision shapes, so motion passes through unchanged.
package dev.ryanhcode.sable.sublevel.entity_collision;

import dev.ryanhcode.sable.api.math.LevelReusedVectors;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class SubLevelEntityCollision {
    private SubLevelEntityCollision() {
    }

    public static CollisionInfo collide(Entity entity, Vec3 collisionMotion, Vec3 velocityMotion, LevelReusedVectors sink) {
        CollisionInfo info = new CollisionInfo();
        info.motion = collisionMotion;
        return info;
    }

    public static class CollisionInfo {
        public Vec3 motion;
    }
}
