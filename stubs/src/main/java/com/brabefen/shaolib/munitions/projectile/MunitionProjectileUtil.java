// Stand-in for Shaolib Munitions' MunitionProjectileUtil: orientation and vector helpers, and the shared way munition types are built.
package com.brabefen.shaolib.munitions.projectile;

import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.data.ProjectileDataSchema;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyResolver;
import com.brabefen.shaolib.munitions.projectile.motion.MunitionMotionModels;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellSerializer;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;
import com.brabefen.shaolib.munitions.projectile.template.MunitionProjectileTemplateSettings;

import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3dc;

public final class MunitionProjectileUtil {
    private MunitionProjectileUtil() {
    }

    /** The rotation taking local +Z (the munition's nose) onto the direction; identity for a zero vector. */
    public static Quaterniond orientationFromDirection(Vec3 direction) {
        if (direction.lengthSqr() < 1.0E-12D) {
            return new Quaterniond();
        }
        Vec3 unit = direction.normalize();
        return new Quaterniond().rotationTo(0.0D, 0.0D, 1.0D, unit.x, unit.y, unit.z);
    }

    public static Quaterniond orientationFromVelocity(Vec3 velocity) {
        return orientationFromDirection(velocity);
    }

    public static Vec3 toVec3(Vector3dc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    /** Registers a munition type: fuzed-shell data, configured motion, the given behaviour and the template's sync and lifetime. */
    public static <S extends FuzedShellState, P extends MunitionProperties> ProjectileType<S> createType(
            MunitionProjectileTemplateSettings<P> settings,
            Supplier<S> state,
            ProjectileDataSchema schema,
            MunitionPropertyResolver<P> resolver,
            ProjectileType.Behavior<? super S> behavior) {
        return ShaolibProjectiles.register(ProjectileType.<S>builder(settings.projectileId(), (projectile, level) -> state.get())
                .schema(schema)
                .motionModel(MunitionMotionModels.configured(resolver))
                .orientationSync(settings.orientationSync())
                .behavior(behavior)
                .serializer(new FuzedShellSerializer())
                .syncIntervalTicks(settings.syncIntervalTicks())
                .maxLifetimeTicks(settings.maxLifetimeTicks())
                .build());
    }
}
