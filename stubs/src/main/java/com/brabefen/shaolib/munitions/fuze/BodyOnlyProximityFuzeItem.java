// Stand-in for Shaolib Munitions' BodyOnlyProximityFuzeItem: goes off near a physics body (never near terrain), or on impact.
package com.brabefen.shaolib.munitions.fuze;

import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class BodyOnlyProximityFuzeItem extends MunitionFuzeItem {
    public static final DataComponentType<Double> RADIUS = DataComponentType.<Double>builder().build();
    public static final DataComponentType<Double> ARMING_DISTANCE = DataComponentType.<Double>builder().build();

    public BodyOnlyProximityFuzeItem(Properties properties) {
        super(properties);
    }

    public static void setRadius(ItemStack stack, double radius) {
        stack.set(RADIUS, radius);
    }

    public static void setArmingDistance(ItemStack stack, double distance) {
        stack.set(ARMING_DISTANCE, distance);
    }

    @Override
    public int impactDelayTicks(ItemStack fuze) {
        return 0;
    }

    /** Armed once the projectile has flown the arming distance (speed x age); then any body within radius sets it off. */
    @Override
    public boolean triggersInFlight(ItemStack fuze, ServerLevel level, ProjectileInstance projectile) {
        double radius = fuze.getOrDefault(RADIUS, 1.0D);
        if (projectile.velocity().length() * projectile.ageTicks() < fuze.getOrDefault(ARMING_DISTANCE, 0.0D)) {
            return false;
        }
        Vec3 at = projectile.position();
        return SynaxisPhysics.liveBodies(level).stream()
                .flatMap(body -> SynaxisPhysics.body(body).stream())
                .filter(view -> !view.isEmpty())
                .map(view -> view.worldAABBdc())
                .anyMatch(box -> {
                    double dx = Math.max(0.0D, Math.max(box.minX() - at.x, at.x - box.maxX()));
                    double dy = Math.max(0.0D, Math.max(box.minY() - at.y, at.y - box.maxY()));
                    double dz = Math.max(0.0D, Math.max(box.minZ() - at.z, at.z - box.maxZ()));
                    return dx * dx + dy * dy + dz * dz <= radius * radius;
                });
    }
}
