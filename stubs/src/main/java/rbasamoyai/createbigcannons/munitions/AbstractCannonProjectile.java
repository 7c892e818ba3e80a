// Stand-in for CBC's AbstractCannonProjectile: a shell flying under its ballistic properties (gravity, drag) until it hits a block or its lifetime ends.
package rbasamoyai.createbigcannons.munitions;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public abstract class AbstractCannonProjectile extends Projectile {
    /** Ticks to live; 0 lives until it hits something. */
    protected int lifetime;
    protected int age;

    protected AbstractCannonProjectile(EntityType<? extends AbstractCannonProjectile> type, Level level) {
        super(type, level);
    }

    protected abstract BallisticPropertiesComponent getBallisticProperties();

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        Vec3 velocity = getDeltaMovement();
        Vec3 next = position().add(velocity);
        // This stub checks only the block at the next position and discards the shell on any
        // non-air block there, dealing no damage and ignoring entities along the way. CBC's own
        // projectiles also strike entities.
        if (!level().getBlockState(BlockPos.containing(next)).isAir()) {
            discard();
            return;
        }
        setPos(next);
        BallisticPropertiesComponent ballistics = getBallisticProperties();
        double drag = ballistics.quadraticDrag() ? ballistics.drag() * velocity.length() : ballistics.drag();
        velocity = velocity.scale(Math.max(0.0, 1.0 - drag));
        if (!isNoGravity()) {
            velocity = velocity.add(0.0, ballistics.gravity(), 0.0);
        }
        setDeltaMovement(velocity);
        if (lifetime > 0 && ++age >= lifetime) {
            discard();
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt("Lifetime", lifetime);
        tag.putInt("Age", age);
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        lifetime = tag.getInt("Lifetime");
        age = tag.getInt("Age");
    }
}
