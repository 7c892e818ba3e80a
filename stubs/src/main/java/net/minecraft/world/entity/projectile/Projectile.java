// Stand-in for Minecraft's Projectile: a thrown or fired entity.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /**
     * Launches along (x, y, z) at the given speed in blocks per tick, spread by a random gaussian
     * scaled with inaccuracy, and turns the projectile to face its motion.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        var random = level().random;
        Vec3 motion = new Vec3(x, y, z).normalize()
                .add(random.nextGaussian() * 0.0172275D * inaccuracy, random.nextGaussian() * 0.0172275D * inaccuracy,
                        random.nextGaussian() * 0.0172275D * inaccuracy)
                .scale(velocity);
        setDeltaMovement(motion);
        double horizontal = Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        setYRot((float) Math.toDegrees(Math.atan2(motion.x, motion.z)));
        setXRot((float) Math.toDegrees(Math.atan2(motion.y, horizontal)));
    }
}
