/*
 * Turns an air weapon fire request into a spawned shaolib projectile. fire gets physics mapped
 * from the munition's configured properties and takes the mount's toss position and velocity. It
 * scales the velocity to per-tick units, adds random spread, and spawns the projectile type with
 * an initializer the factory builds for that request. That initializer runs the template's
 * instance setup, then the processor, then writes transient tags naming the weapon, source block,
 * definition, recipe, body and reason. A dead handle and any RuntimeException come back as failure
 * results instead of being thrown.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.munitions.config.MunitionConfigManager;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireFailureReason;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireResult;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipe;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ShaolibAirProjectileRecipe<S extends ProjectileServerState, P extends MunitionProperties>
        implements AirProjectileRecipe {
    /**
     * Multiplying by 1/20 turns a per-second velocity into a per-tick one at 20 ticks per second;
     * 40 per second becomes 2 per tick.
     */
    private static final double SECONDS_TO_TICKS = 1.0 / 20.0;

    /**
     * A config spread of 1 gives a per-axis standard deviation of 0.0075 on the unit direction,
     * roughly 0.43 degrees.
     */
    private static final double SPREAD_SCALE = 0.0075;
    /**
     * Threshold on squared length; below it a direction or velocity is treated as zero.
     */
    private static final double DIRECTION_EPSILON = 1.0e-8;

    /**
     * Keys that writeTransientTags fills in the projectile's transient store.
     */
    private static final String TAG_WEAPON_ID = "TaovAirWeaponId";
    private static final String TAG_SOURCE_BLOCK = "TaovAirWeaponSourceBlock";
    private static final String TAG_SOURCE_BODY = "TaovAirWeaponSourceBody";
    private static final String TAG_DEFINITION = "TaovAirWeaponDefinition";
    private static final String TAG_RECIPE = "TaovAirWeaponRecipe";
    private static final String TAG_REASON = "TaovAirWeaponReason";

    private final ResourceLocation id;
    private final ProjectileType<S> type;
    private final MunitionPropertyType<P> propertyType;
    private final InitializerFactory<S> initializerFactory;

    public ShaolibAirProjectileRecipe(
            @NotNull ResourceLocation id,
            @NotNull ProjectileType<S> type,
            @NotNull MunitionPropertyType<P> propertyType,
            @NotNull InitializerFactory<S> initializerFactory
    ) {
        this.id = id;
        this.type = type;
        this.propertyType = propertyType;
        this.initializerFactory = initializerFactory;
    }

    @Override
    @NotNull
    public ResourceLocation id() {
        return id;
    }

    @Override
    @NotNull
    public Optional<Object> property(@NotNull AirWeaponFireRequest request) {
        // The request is not used: every request gets the current configured properties for this
        // recipe's property type.
        return Optional.of(MunitionConfigManager.properties(propertyType));
    }

    @Override
    @NotNull
    public AirWeaponPhysics physics(@NotNull AirWeaponFireRequest request) {
        // The mapper accepts null and maps it to unknown physics, so an absent property still
        // gives a usable result.
        Object property = property(request).orElse(null);
        return ShaolibAirWeaponPhysicsMapper.map(request.config(), property);
    }

    @Override
    @NotNull
    public AirWeaponFireResult fire(@NotNull AirWeaponFireRequest request) {
        try {
            AirWeaponPhysics physics = physics(request);
            Vec3 position = toVec3(request.mount().tossPositionWorld());
            Vec3 velocity = toVec3(request.mount().tossVelocityWorld(physics, request.directionInBody()))
                    .scale(SECONDS_TO_TICKS);
            // Spread draws from the level's own random source.
            velocity = applySpread(velocity, request.config().spread(), request.level().random);

            ProjectileHandle<S> handle = ShaolibProjectiles.spawn(
                    request.level(),
                    type,
                    position,
                    velocity,
                    initializerFactory.create(request)
            );

            // A handle that is not alive right after spawning is reported as SPAWN_FAILED, with
            // this recipe's id as the detail.
            if (!handle.alive()) {
                return AirWeaponFireResult.failure(
                        AirWeaponFireFailureReason.SPAWN_FAILED,
                        id.toString()
                );
            }
            return AirWeaponFireResult.success(null);
        } catch (RuntimeException ex) {
            TaovWeapons.LOGGER.warn("Failed to spawn Shaolib projectile {}", id, ex);
            return AirWeaponFireResult.failure(
                    AirWeaponFireFailureReason.EXCEPTION,
                    ex.getClass().getSimpleName()
            );
        }
    }

    @NotNull
    public static <S extends ProjectileServerState> ProjectileSpawnInitializer<S> initializer(
            @NotNull AirWeaponFireRequest request,
            @NotNull Consumer<ProjectileInstance> instanceInitializer,
            @NotNull ShaolibProjectileProcessor.GenericProcessor<S> processor
    ) {
        // Inside the handle step, the processor runs before the tags are written.
        return ProjectileSpawnInitializer.both(
                instanceInitializer,
                handle -> {
                    processor.apply(request, handle);
                    writeTransientTags(request, handle);
                }
        );
    }

    @NotNull
    public static Vec3 directionWorld(@NotNull AirWeaponFireRequest request) {
        // Rotates the body-space aim direction into world space with the mount's body-to-world
        // transform.
        Vector3d direction = request.mount().bodyToWorld().transformDirection(
                new Vector3d(request.directionInBody()),
                new Vector3d()
        );
        // A zero aim direction, such as (0,0,0) in body space, falls back to the mount's world
        // heading before normalizing.
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(request.mount().headingWorld());
        }
        return MunitionProjectileUtil.toVec3(direction.normalize());
    }

    private static void writeTransientTags(
            @NotNull AirWeaponFireRequest request,
            @NotNull ProjectileHandle<?> handle
    ) {
        CompoundTag tag = handle.transientStore().tag();
        tag.putString(TAG_WEAPON_ID, request.weaponId().toString());
        tag.putString(TAG_SOURCE_BLOCK, request.sourceBlock().toShortString());
        tag.putString(TAG_DEFINITION, request.definition().id().toString());
        tag.putString(TAG_RECIPE, request.definition().recipeId().toString());
        request.sourceBodyId().ifPresent(bodyId -> tag.putString(TAG_SOURCE_BODY, bodyId.toString()));
        // Blank reasons are left out, so the reason key is only present when there is text.
        if (!request.reason().isBlank()) {
            tag.putString(TAG_REASON, request.reason());
        }
    }

    @NotNull
    private static Vec3 applySpread(@NotNull Vec3 velocity, double spread, @NotNull RandomSource random) {
        // Zero or negative spread, or a nearly stationary velocity, passes through unchanged.
        if (spread <= 0.0 || velocity.lengthSqr() < DIRECTION_EPSILON) {
            return velocity;
        }

        // Gaussian offsets go onto the unit direction, which is then renormalized and rescaled, so
        // spread changes only direction, never speed. Example: speed 2 and spread 2 give deviation
        // 0.015; (1,0,0) plus (0.01,-0.02,0.005), normalized and scaled by 2, is the new velocity.
        double speed = velocity.length();
        double deviation = SPREAD_SCALE * spread;
        Vec3 direction = velocity.normalize().add(
                random.nextGaussian() * deviation,
                random.nextGaussian() * deviation,
                random.nextGaussian() * deviation
        );
        // Guards the second normalize in case the offsets nearly cancel the direction.
        if (direction.lengthSqr() < DIRECTION_EPSILON) {
            return velocity;
        }
        return direction.normalize().scale(speed);
    }

    @NotNull
    private static Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    @FunctionalInterface
    public interface InitializerFactory<S extends ProjectileServerState> {
        @NotNull
        ProjectileSpawnInitializer<S> create(@NotNull AirWeaponFireRequest request);
    }
}
