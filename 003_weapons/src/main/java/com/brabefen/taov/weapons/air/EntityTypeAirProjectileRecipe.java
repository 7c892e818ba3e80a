/*
 * Fires an air weapon by creating a projectile entity of a supplied type and spawning it into the
 * request's level. The entity type is looked up through the supplier on every call, and the
 * properties handler turns it into a property object that CbcAirWeaponPhysicsMapper converts into
 * physics. fire creates the entity, lets the processor adjust it, builds the spawn context from
 * the physics, then places, aims and tags it before adding it to the world. Each failure comes
 * back as a failure result instead of an exception.
 */
package com.brabefen.taov.weapons.air;

import com.brabefen.taov.core.airweapon.fire.AirWeaponFireFailureReason;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireRequest;
import com.brabefen.taov.core.airweapon.fire.AirWeaponFireResult;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileRecipe;
import com.brabefen.taov.core.airweapon.projectile.AirProjectileSpawnContext;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

import rbasamoyai.createbigcannons.munitions.config.EntityPropertiesTypeHandler;

public final class EntityTypeAirProjectileRecipe<T extends Projectile> implements AirProjectileRecipe {

    /**
     * These keys go into the projectile's persistent data so that the weapon, the source block and
     * the source body can be read back from the spawned entity.
     */
    private static final String TAG_WEAPON_ID = "TaovAirWeaponId";
    private static final String TAG_SOURCE_BLOCK = "TaovAirWeaponSourceBlock";
    private static final String TAG_SOURCE_BODY = "TaovAirWeaponSourceBody";

    private final ResourceLocation id;
    private final Supplier<? extends EntityType<T>> type;
    private final EntityPropertiesTypeHandler<?> propertyHandler;
    private final AirProjectileProcessor.GenericProcessor processor;

    public EntityTypeAirProjectileRecipe(
            @NotNull ResourceLocation id,
            @NotNull Supplier<? extends EntityType<T>> type,
            @NotNull EntityPropertiesTypeHandler<?> propertyHandler,
            @NotNull AirProjectileProcessor.GenericProcessor processor
    ) {
        this.id = id;
        this.type = type;
        this.propertyHandler = propertyHandler;
        this.processor = processor;
    }

    @Override
    public @NotNull ResourceLocation id() {
        return id;
    }

    @Override
    public @NotNull Optional<Object> property(@NotNull AirWeaponFireRequest request) {
        // The request is ignored; the property depends only on the entity type. Optional.of needs
        // the handler to return a non-null object.
        return Optional.of(propertyHandler.getPropertiesOf(entityType()));
    }

    @Override
    public @NotNull AirWeaponPhysics physics(@NotNull AirWeaponFireRequest request) {
        // An absent property becomes null, which the mapper turns into unknown physics.
        Object property = property(request).orElse(null);
        return CbcAirWeaponPhysicsMapper.map(request.config(), property);
    }

    @Override
    public boolean supports(@NotNull AirWeaponFireRequest request) {
        // Only the presence of the entity type is checked, not whether an entity can actually be
        // created.
        return entityType() != null;
    }

    @Override
    public @NotNull AirWeaponFireResult fire(@NotNull AirWeaponFireRequest request) {
        EntityType<T> type = entityType();
        if (type == null) {
            return AirWeaponFireResult.failure(AirWeaponFireFailureReason.PROJECTILE_CREATE_FAILED, "missing entity type");
        }

        // Creation can return null, which is reported with this recipe's id rather than the
        // definition's.
        T projectile = type.create(request.level());
        if (projectile == null) {
            return AirWeaponFireResult.failure(AirWeaponFireFailureReason.PROJECTILE_CREATE_FAILED, id.toString());
        }

        // The processor runs before physics and spawning, so its changes are in place when the
        // projectile is positioned and added to the world.
        processor.apply(request, projectile);
        AirProjectileSpawnContext spawnContext = new AirProjectileSpawnContext(request, physics(request), projectile);
        return spawnNative(spawnContext);
    }

    private EntityType<T> entityType() {
        return type.get();
    }

    private static @NotNull AirWeaponFireResult spawnNative(@NotNull AirProjectileSpawnContext context) {
        Projectile projectile = context.projectile();
        Vector3d position = context.tossPositionWorld();
        Vector3d velocity = context.tossVelocityWorld();
        projectile.setPos(position.x(), position.y(), position.z());
        // shoot takes a direction and a speed per tick. The velocity length is per second and
        // Minecraft runs 20 ticks per second, so for example a length of 40 gives a speed of 2.0.
        // Spread is passed as the inaccuracy.
        projectile.shoot(
                velocity.x(),
                velocity.y(),
                velocity.z(),
                (float) (velocity.length() / 20.0D),
                (float) context.request().config().spread()
        );
        // Tags are written before addFreshEntity so the entity already carries them when it joins
        // the level.
        projectile.getPersistentData().putString(TAG_WEAPON_ID, context.request().weaponId().toString());
        projectile.getPersistentData().putString(TAG_SOURCE_BLOCK, context.request().sourceBlock().toShortString());
        // The source body tag is written only when the request has a body id, so its absence means
        // none was given.
        context.request().sourceBodyId().ifPresent(bodyId -> projectile.getPersistentData()
                .putString(TAG_SOURCE_BODY, bodyId.toString()));

        // A rejected spawn reports the definition id, not the recipe id, which helps tell it apart
        // from a creation failure.
        boolean spawned = context.request().level().addFreshEntity(projectile);
        return spawned
                ? AirWeaponFireResult.success(projectile)
                : AirWeaponFireResult.failure(AirWeaponFireFailureReason.SPAWN_FAILED, context.request().definition().id().toString());
    }
}
