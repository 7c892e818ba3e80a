/*
 * Swaps a projectile entity fired from a mounted cannon on a contraption for a Shaolib projectile
 * that starts in the same world-space state. Each public replace method first checks the server
 * config switch. It then reads the fuze and tracer from the original entity and picks a mapping:
 * either from the dynamic-munition JSON or by matching the entity type id against a fixed table.
 * spawnReplacement converts the original's contraption-local position and velocity to world space,
 * spawns the mapped type and writes launch tags onto the handle. It then posts a MunitionFireFact.
 * A true result means a mapping existed and the spawn returned a live handle.
 */
package com.brabefen.taov.weapons.cannon.shaolib;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.core.airweapon.identity.AirWeaponId;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibFuzeMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.config.TaovWeaponConfigs;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicMunitionCarrier;
import com.brabefen.taov.weapons.mixin.FuzedBigCannonProjectileAccessor;
import com.brabefen.taov.weapons.mixin.FuzedDualCannonProjectileAccessor;
import com.brabefen.taov.weapons.munitions.DynamicApheProjectiles;
import com.brabefen.taov.weapons.munitions.TaovMunitionsProjectiles;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

import rbasamoyai.createbigcannons.CBCCompatTransformers;
import rbasamoyai.createbigcannons.munitions.autocannon.AbstractAutocannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;

public final class CbcMountedCannonShaolibReplacement {
    /**
     * Compared against lengthSqr, so it corresponds to a length of 1.0E-4; shorter vectors count
     * as zero and are never normalized.
     */
    private static final double MIN_DIRECTION_LENGTH_SQUARED = 1.0E-8;

    /**
     * Entity type ids in the createbigcannons namespace; mapCbcProjectile matches these exactly
     * with equals.
     */
    private static final ResourceLocation CBC_AP_SHELL = cbc("ap_shell");
    private static final ResourceLocation CBC_HE_SHELL = cbc("he_shell");
    private static final ResourceLocation CBC_SHRAPNEL_SHELL = cbc("shrapnel_shell");
    private static final ResourceLocation CBC_MACHINE_GUN_BULLET = cbc("machine_gun_bullet");
    private static final ResourceLocation CBC_AP_AUTOCANNON = cbc("ap_autocannon");
    private static final ResourceLocation CBC_FLAK_AUTOCANNON = cbc("flak_autocannon");

    /**
     * Entity type ids in the cbcmoreshells namespace; mapCbcmsProjectile matches these exactly.
     */
    private static final ResourceLocation CBCMS_NORMAL_AP_SHOT = cbcms("normal_ap_shot");
    private static final ResourceLocation CBCMS_NORMAL_HE_SHELL = cbcms("normal_he_shell");
    private static final ResourceLocation CBCMS_NORMAL_ANTIAIR_HE_SHELL = cbcms("normal_antiair_he_shell");
    private static final ResourceLocation CBCMS_NORMAL_AP_SHELL = cbcms("normal_ap_shell");
    private static final ResourceLocation CBCMS_NORMAL_APBC_SHELL = cbcms("normal_apbc_shell");
    private static final ResourceLocation CBCMS_NORMAL_SAP_SHELL = cbcms("normal_sap_shell");
    private static final ResourceLocation CBCMS_NORMAL_INCENDIARY_HE_SHELL = cbcms("normal_incendiary_he_shell");

    private CbcMountedCannonShaolibReplacement() {
    }

    /**
     * Returns false in three cases: the config switch is off, the entity is not a dynamic carrier
     * and its type id has no mapping, or the spawn fails. Passes false for syncing, so the
     * original entity's position and velocity are left untouched.
     */
    public static boolean replaceCbcProjectile(
            final @NotNull ServerLevel level,
            final @NotNull AbstractContraptionEntity sourceEntity,
            final @NotNull Entity projectile,
            final @NotNull String reason
    ) {
        if (!TaovWeaponConfigs.SERVER.cbcMountedCannonReplacement.enabled()) {
            return false;
        }
        final ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        // Traits are read from the original before mapping, so the replacement carries the fuze
        // and tracer the cannon actually loaded.
        final ProjectileTraits traits = traits(projectile);
        // A DynamicMunitionCarrier takes priority over the id table; its entity type id is not
        // consulted, and it always maps to the dynamic APHE type.
        final Optional<MappedProjectile<?>> mapped = projectile instanceof DynamicMunitionCarrier carrier
                ? Optional.of(mappedDynamicCbc(carrier.taov$getDynamicPropertiesJson(), traits))
                : mapCbcProjectile(entityId, traits);
        // The spawn runs inside filter. An empty mapping never spawns, and a failed spawn empties
        // the Optional, so isPresent is true only after a live replacement exists.
        return mapped
                .filter(value -> spawnReplacement(level, sourceEntity, projectile, value, reason, false))
                .isPresent();
    }

    /**
     * Differs from replaceCbcProjectile in two ways. Dynamic JSON first gets the dual cannon's
     * mass written into it. It also passes true, so after a successful spawn the original entity
     * is moved to the world-space launch state.
     */
    public static boolean replaceCbcmsProjectile(
            final @NotNull ServerLevel level,
            final @NotNull AbstractContraptionEntity sourceEntity,
            final @NotNull Entity projectile,
            final @NotNull String reason
    ) {
        if (!TaovWeaponConfigs.SERVER.cbcMountedCannonReplacement.enabled()) {
            return false;
        }
        final ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(projectile.getType());
        final ProjectileTraits traits = traits(projectile);
        final Optional<MappedProjectile<?>> mapped = projectile instanceof DynamicMunitionCarrier carrier
                ? Optional.of(mappedDynamicCbcms(withEffectiveMass(carrier.taov$getDynamicPropertiesJson(), projectile), traits))
                : mapCbcmsProjectile(entityId, traits);
        return mapped
                .filter(value -> spawnReplacement(level, sourceEntity, projectile, value, reason, true))
                .isPresent();
    }

    /**
     * Unknown ids give an empty result. Big cannon shells orient to the launch direction, while
     * the two autocannon rounds pass false and keep the template's orientation. The machine gun
     * bullet uses shellDataInitializer, so it gets no fuze.
     */
    private static @NotNull Optional<MappedProjectile<?>> mapCbcProjectile(
            final @NotNull ResourceLocation entityId,
            final @NotNull ProjectileTraits traits
    ) {
        if (CBC_AP_SHELL.equals(entityId)) {
            return Optional.of(mapped(
                    "cbc_ap_shell",
                    TaovMunitionsProjectiles.CBC_AP_SHELL,
                    fuzedShellInitializer(
                            TaovMunitionsProjectiles.CBC_AP_SHELL_TEMPLATE.instanceInitializer(
                                    ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                            ),
                            traits,
                            true
                    )
            ));
        }
        if (CBC_HE_SHELL.equals(entityId)) {
            return Optional.of(mapped(
                    "cbc_he_shell",
                    TaovMunitionsProjectiles.CBC_HE_SHELL,
                    fuzedShellInitializer(
                            TaovMunitionsProjectiles.CBC_HE_SHELL_TEMPLATE.instanceInitializer(
                                    ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                            ),
                            traits,
                            true
                    )
            ));
        }
        if (CBC_SHRAPNEL_SHELL.equals(entityId)) {
            return Optional.of(mapped(
                    "cbc_shrapnel_shell",
                    TaovMunitionsProjectiles.CBC_SHRAPNEL_SHELL,
                    fuzedShellInitializer(
                            TaovMunitionsProjectiles.CBC_SHRAPNEL_SHELL_TEMPLATE.projectile().instanceInitializer(
                                    ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                            ),
                            traits,
                            true
                    )
            ));
        }
        if (CBC_MACHINE_GUN_BULLET.equals(entityId)) {
            return Optional.of(mapped(
                    "machine_gun_bullet",
                    TaovMunitionsProjectiles.MACHINE_GUN_BULLET,
                    shellDataInitializer(
                            TaovMunitionsProjectiles.MACHINE_GUN_BULLET_TEMPLATE.projectile().instanceInitializer(
                                    ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                            ),
                            traits
                    )
            ));
        }
        if (CBC_AP_AUTOCANNON.equals(entityId)) {
            return Optional.of(mapped(
                    "ap_autocannon",
                    TaovMunitionsProjectiles.AP_AUTOCANNON,
                    fuzedShellInitializer(
                            TaovMunitionsProjectiles.AP_AUTOCANNON_TEMPLATE.instanceInitializer(
                                    ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                            ),
                            traits,
                            false
                    )
            ));
        }
        if (CBC_FLAK_AUTOCANNON.equals(entityId)) {
            return Optional.of(mapped(
                    "flak_autocannon",
                    TaovMunitionsProjectiles.FLAK_AUTOCANNON,
                    fuzedShellInitializer(
                            TaovMunitionsProjectiles.FLAK_AUTOCANNON_TEMPLATE.projectile().instanceInitializer(
                                    ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                            ),
                            traits,
                            false
                    )
            ));
        }
        return Optional.empty();
    }

    /**
     * The template runs first, and only then is the encoded JSON string stored under
     * CBC_PROPERTIES, so the property is written after the template's own setup. The id
     * "nbt_cbc_aphe" is what appears in the failure log and the launch tags.
     */
    private static @NotNull MappedProjectile<?> mappedDynamicCbc(
            final @NotNull String encodedProperties,
            final @NotNull ProjectileTraits traits
    ) {
        final Consumer<ProjectileInstance> initializer =
                TaovMunitionsProjectiles.CBC_AP_SHELL_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED)
                        .andThen(projectile -> projectile.set(DynamicApheProjectiles.CBC_PROPERTIES, encodedProperties));
        return mapped(
                "nbt_cbc_aphe",
                DynamicApheProjectiles.CBC_APHE,
                fuzedShellInitializer(initializer, traits, true)
        );
    }

    /**
     * Same shape as mappedDynamicCbc, but it starts from the cbcmoreshells normal AP shell
     * template and stores the string under CBCMS_PROPERTIES.
     */
    private static @NotNull MappedProjectile<?> mappedDynamicCbcms(
            final @NotNull String encodedProperties,
            final @NotNull ProjectileTraits traits
    ) {
        final Consumer<ProjectileInstance> initializer =
                TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHELL_TEMPLATE.instanceInitializer(
                                ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                        )
                        .andThen(projectile -> projectile.set(DynamicApheProjectiles.CBCMS_PROPERTIES, encodedProperties));
        return mapped(
                "nbt_dual_cannon_aphe",
                DynamicApheProjectiles.CBCMS_APHE,
                fuzedShellInitializer(initializer, traits, true)
        );
    }

    // Writes the dual cannon projectile's mass into overrides.ballistics.durability_mass; malformed JSON is passed through unchanged.
    private static @NotNull String withEffectiveMass(
            final @NotNull String encoded,
            final @NotNull Entity projectile
    ) {
        // Only dual cannon projectiles carry a mass here; every other entity returns the input
        // string unchanged.
        if (!(projectile instanceof AbstractDualCannonProjectile dual)) {
            return encoded;
        }
        try {
            final JsonObject root = JsonParser.parseString(encoded).getAsJsonObject();
            // A missing or non-object "overrides" or "ballistics" value is replaced by a fresh
            // object, while other keys already inside an existing ballistics object are kept.
            // Example: {"overrides":{"ballistics":{"drag":1}}} with mass 12.5 becomes
            // {"overrides":{"ballistics":{"drag":1,"durability_mass":12.5}}}.
            final JsonObject overrides = root.has("overrides") && root.get("overrides").isJsonObject()
                    ? root.getAsJsonObject("overrides")
                    : new JsonObject();
            final JsonObject ballistics = overrides.has("ballistics") && overrides.get("ballistics").isJsonObject()
                    ? overrides.getAsJsonObject("ballistics")
                    : new JsonObject();
            ballistics.addProperty("durability_mass", dual.getProjectileMass());
            // Re-adding is what attaches freshly created objects to the tree; for objects that
            // already existed it just replaces them with themselves.
            overrides.add("ballistics", ballistics);
            root.add("overrides", overrides);
            return root.toString();
        } catch (final RuntimeException e) {
            return encoded;
        }
    }

    /**
     * All seven ids go through mappedCbcmsNormal, so every one orients to the launch direction and
     * gets a fuze stage; any other id gives an empty result.
     */
    private static @NotNull Optional<MappedProjectile<?>> mapCbcmsProjectile(
            final @NotNull ResourceLocation entityId,
            final @NotNull ProjectileTraits traits
    ) {
        if (CBCMS_NORMAL_AP_SHOT.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_ap_shot",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHOT,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHOT_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        if (CBCMS_NORMAL_HE_SHELL.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_he_shell",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_HE_SHELL,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_HE_SHELL_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        if (CBCMS_NORMAL_ANTIAIR_HE_SHELL.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_antiair_he_shell",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_ANTIAIR_HE_SHELL,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_ANTIAIR_HE_SHELL_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        if (CBCMS_NORMAL_AP_SHELL.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_ap_shell",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHELL,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_AP_SHELL_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        if (CBCMS_NORMAL_APBC_SHELL.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_apbc_shell",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_APBC_SHELL,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_APBC_SHELL_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        if (CBCMS_NORMAL_SAP_SHELL.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_sap_shell",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_SAP_SHELL,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_SAP_SHELL_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        if (CBCMS_NORMAL_INCENDIARY_HE_SHELL.equals(entityId)) {
            return Optional.of(mappedCbcmsNormal(
                    "normal_incendiary_he_shell",
                    TaovMunitionsProjectiles.CBCMS_NORMAL_INCENDIARY_HE_SHELL,
                    TaovMunitionsProjectiles.CBCMS_NORMAL_INCENDIARY_HE_SHELL_TEMPLATE.instanceInitializer(
                            ProjectileChunkLoadPolicy.IF_ALREADY_LOADED
                    ),
                    traits
            ));
        }
        return Optional.empty();
    }

    /**
     * Shorthand for mapped with a fuzed shell initializer that always orients to the direction.
     */
    private static <S extends com.brabefen.shaolib.api.projectile.ProjectileServerState> @NotNull MappedProjectile<S> mappedCbcmsNormal(
            final @NotNull String id,
            final @NotNull com.brabefen.shaolib.api.projectile.ProjectileType<S> type,
            final @NotNull Consumer<ProjectileInstance> templateInitializer,
            final @NotNull ProjectileTraits traits
    ) {
        return mapped(id, type, fuzedShellInitializer(templateInitializer, traits, true));
    }

    /**
     * The initializer is kept as a function of the world-space launch direction, so orientation is
     * resolved per shot inside spawnReplacement, not when the mapping is built.
     */
    private static <S extends com.brabefen.shaolib.api.projectile.ProjectileServerState> @NotNull MappedProjectile<S> mapped(
            final @NotNull String id,
            final @NotNull com.brabefen.shaolib.api.projectile.ProjectileType<S> type,
            final @NotNull Function<Vec3, ProjectileSpawnInitializer<S>> initializer
    ) {
        return new MappedProjectile<>(id, type, initializer);
    }

    /**
     * Kinematics are computed once and shared by the spawn, the body lookup, the fire fact and the
     * optional sync, so all of them see the same world-space state.
     */
    private static <S extends com.brabefen.shaolib.api.projectile.ProjectileServerState> boolean spawnReplacement(
            final @NotNull ServerLevel level,
            final @NotNull AbstractContraptionEntity sourceEntity,
            final @NotNull Entity original,
            final @NotNull MappedProjectile<S> mapped,
            final @NotNull String reason,
            final boolean syncOriginalForPostProcessing
    ) {
        final LaunchKinematics kinematics = worldKinematics(level, sourceEntity, original);
        final ProjectileHandle<S> handle = ShaolibProjectiles.spawn(
                level,
                mapped.type(),
                kinematics.position(),
                kinematics.velocity(),
                mapped.initializer().apply(kinematics.direction())
        );
        // On a null or dead handle, nothing is tagged and no fire fact is posted, and the caller
        // receives false.
        if (handle == null || !handle.alive()) {
            TaovWeapons.LOGGER.warn("CBC mounted cannon replacement failed to spawn {}", mapped.id());
            return false;
        }
        // The contraption entity's block position is transformed to world space; it becomes both
        // the weapon id's coordinates and the second candidate in the body lookup.
        final BlockPos sourceBlock = worldSourceBlock(level, sourceEntity);
        final Optional<UUID> fireBodyId = sourceBodyId(level, sourceBlock, sourceEntity, original, kinematics);
        TaovShaolibLaunchTags.write(
                handle,
                sourceWeaponId(level, sourceBlock),
                sourceBlock,
                fireBodyId,
                mapped.id(),
                reason,
                12.0D
        );
        // Posted only after the launch tags are written on the handle, and only for successful
        // spawns.
        NeoForge.EVENT_BUS.post(new MunitionFireFact(handle, fireBodyId, kinematics.position()));
        // Only the cbcmoreshells path asks for this, and only after the replacement is confirmed
        // alive.
        if (syncOriginalForPostProcessing) {
            syncOriginalKinematics(original, kinematics);
        }
        return true;
    }

    // Moves the original entity to the world-space launch state so later processing sees the same kinematics.
    private static void syncOriginalKinematics(
            final @NotNull Entity original,
            final @NotNull LaunchKinematics kinematics
    ) {
        original.setPos(kinematics.position());
        original.setDeltaMovement(kinematics.velocity());
    }

    /**
     * The result builds a two-stage spawn initializer through both. The instance stage runs the
     * template, optionally sets orientation from the direction, zeroes angular velocity and marks
     * the tracer. The handle stage installs the fuze into the spawned server state.
     */
    private static <S extends com.brabefen.shaolib.api.projectile.ProjectileServerState> @NotNull Function<Vec3, ProjectileSpawnInitializer<S>> fuzedShellInitializer(
            final @NotNull Consumer<ProjectileInstance> templateInitializer,
            final @NotNull ProjectileTraits traits,
            final boolean orientToDirection
    ) {
        return direction -> ProjectileSpawnInitializer.<S>both(
                projectile -> {
                    templateInitializer.accept(projectile);
                    if (orientToDirection) {
                        projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
                    }
                    // Whatever angular velocity the template left is replaced by zero, because
                    // this runs after templateInitializer.
                    projectile.setAngularVelocity(Vec3.ZERO);
                    if (traits.tracer()) {
                        // The tracer flag is only ever set to true, never cleared, so without a
                        // tracer the template's own value stands.
                        projectile.set(FuzedShellData.TRACER, true);
                    }
                },
                handle -> installFuze(traits.fuze(), handle.state())
        );
    }

    /**
     * Instance-only initializer: it ignores the direction, sets no orientation and installs no
     * fuze.
     */
    private static <S extends com.brabefen.shaolib.api.projectile.ProjectileServerState> @NotNull Function<Vec3, ProjectileSpawnInitializer<S>> shellDataInitializer(
            final @NotNull Consumer<ProjectileInstance> templateInitializer,
            final @NotNull ProjectileTraits traits
    ) {
        return direction -> ProjectileSpawnInitializer.instance(projectile -> {
            templateInitializer.accept(projectile);
            projectile.setAngularVelocity(Vec3.ZERO);
            if (traits.tracer()) {
                projectile.set(FuzedShellData.TRACER, true);
            }
        });
    }

    /**
     * Does nothing when the server state is not a FuzedMunitionState or the mapped stack is empty.
     * Otherwise it installs the stack before applying the mapped initial state, so the initial
     * state is applied to a munition that already holds the fuze.
     */
    private static void installFuze(
            final @NotNull TaovShaolibFuzeMapper.MappedFuze mapped,
            final @NotNull com.brabefen.shaolib.api.projectile.ProjectileServerState state
    ) {
        if (!((Object) state instanceof FuzedMunitionState fuzed)) {
            return;
        }
        if (mapped.stack().isEmpty()) {
            return;
        }
        fuzed.installFuze(mapped.stack());
        mapped.applyInitialState(fuzed);
    }

    private static @NotNull ProjectileTraits traits(final @NotNull Entity projectile) {
        return new ProjectileTraits(mappedFuze(projectile), hasTracer(projectile));
    }

    /**
     * The big cannon accessor is checked before the dual cannon one; any other entity hands
     * ItemStack.EMPTY to the mapper.
     */
    private static @NotNull TaovShaolibFuzeMapper.MappedFuze mappedFuze(final @NotNull Entity projectile) {
        ItemStack fuze = ItemStack.EMPTY;
        if (projectile instanceof FuzedBigCannonProjectileAccessor accessor) {
            fuze = accessor.taov$getFuze();
        } else if (projectile instanceof FuzedDualCannonProjectileAccessor accessor) {
            fuze = accessor.taov$getFuze();
        }
        return TaovShaolibFuzeMapper.map(fuze);
    }

    /**
     * Covers three projectile base classes, and the autocannon one is read through isTracer; every
     * other entity reports no tracer.
     */
    private static boolean hasTracer(final @NotNull Entity projectile) {
        if (projectile instanceof AbstractBigCannonProjectile bigCannonProjectile) {
            return bigCannonProjectile.hasTracer();
        }
        if (projectile instanceof AbstractAutocannonProjectile autocannonProjectile) {
            return autocannonProjectile.isTracer();
        }
        if (projectile instanceof AbstractDualCannonProjectile dualCannonProjectile) {
            return dualCannonProjectile.hasTracer();
        }
        return false;
    }

    /**
     * Position is transformed relative to the contraption's exact position. Velocity goes through
     * the normal transform anchored at its block position, so it is not offset by the position
     * translation. The direction is then derived from the world-space velocity.
     */
    private static @NotNull LaunchKinematics worldKinematics(
            final @NotNull ServerLevel level,
            final @NotNull AbstractContraptionEntity sourceEntity,
            final @NotNull Entity original
    ) {
        final Vec3 root = sourceEntity.position();
        final BlockPos normalRoot = sourceEntity.blockPosition();
        final Vec3 worldPosition = CBCCompatTransformers.transformVec3(level, original.position(), root);
        final Vec3 worldVelocity = CBCCompatTransformers.transformLocationNormal(level, normalRoot, original.getDeltaMovement());
        final Vec3 worldDirection = direction(level, normalRoot, original, worldVelocity);
        return new LaunchKinematics(worldPosition, worldVelocity, worldDirection);
    }

    /**
     * Prefers the velocity's own direction, e.g. a velocity of (0, 0, 3) gives (0, 0, 1). For a
     * near-still projectile it falls back to the entity's pitch and yaw, transformed the same way,
     * and returns Vec3.ZERO if that is also too short.
     */
    private static @NotNull Vec3 direction(
            final @NotNull ServerLevel level,
            final @NotNull BlockPos normalRoot,
            final @NotNull Entity projectile,
            final @NotNull Vec3 velocity
    ) {
        if (velocity.lengthSqr() > MIN_DIRECTION_LENGTH_SQUARED) {
            return velocity.normalize();
        }
        Vec3 viewDirection = Vec3.directionFromRotation(projectile.getXRot(), projectile.getYRot());
        viewDirection = CBCCompatTransformers.transformLocationNormal(level, normalRoot, viewDirection);
        return viewDirection.lengthSqr() > MIN_DIRECTION_LENGTH_SQUARED ? viewDirection.normalize() : Vec3.ZERO;
    }

    /**
     * Uses the entity's own block position as both the position to transform and the reference
     * point.
     */
    private static @NotNull BlockPos worldSourceBlock(
            final @NotNull ServerLevel level,
            final @NotNull AbstractContraptionEntity sourceEntity
    ) {
        final BlockPos sourceBlock = sourceEntity.blockPosition();
        return CBCCompatTransformers.transformBlockPos(level, sourceBlock, sourceBlock);
    }

    /**
     * Builds "<dimension>:mounted_cannon:x,y,z" from the world-space block. For example, block
     * (10, 64, -3) in the overworld gives "minecraft:overworld:mounted_cannon:10,64,-3". Cannons
     * that resolve to the same block share one id.
     */
    private static @NotNull AirWeaponId sourceWeaponId(
            final @NotNull ServerLevel level,
            final @NotNull BlockPos sourceBlock
    ) {
        return new AirWeaponId(level.dimension().location() + ":mounted_cannon:"
                + sourceBlock.getX() + "," + sourceBlock.getY() + "," + sourceBlock.getZ());
    }

    // Tries local and world-space positions in turn and returns the first non-ground body found.
    private static @NotNull Optional<UUID> sourceBodyId(
            final @NotNull ServerLevel level,
            final @NotNull BlockPos worldSourceBlock,
            final @NotNull AbstractContraptionEntity sourceEntity,
            final @NotNull Entity original,
            final @NotNull LaunchKinematics kinematics
    ) {
        // Lookup order: local block, world block, local entity position, transformed entity
        // position, original projectile position, then world launch position. Each later lookup
        // runs only if all earlier ones are empty, and the result is empty if all six miss.
        final BlockPos localSourceBlock = sourceEntity.blockPosition();
        return bodyAt(level, localSourceBlock)
                .or(() -> bodyAt(level, worldSourceBlock))
                .or(() -> bodyAt(level, sourceEntity.position()))
                .or(() -> bodyAt(level, CBCCompatTransformers.transformVec3(level, sourceEntity.position(), sourceEntity.position())))
                .or(() -> bodyAt(level, original.position()))
                .or(() -> bodyAt(level, kinematics.position()))
                .map(BodyId::id);
    }

    /**
     * Ground bodies are filtered out, so a hit that lands only on the ground counts as no body and
     * the search moves on.
     */
    private static @NotNull Optional<BodyId> bodyAt(final @NotNull ServerLevel level, final @NotNull BlockPos pos) {
        return SynaxisPhysics.bodyAt(level, pos).filter(bodyId -> !bodyId.isGround());
    }

    /**
     * Same filter as the block overload, with the Minecraft vector copied into a JOML Vector3d for
     * the physics call.
     */
    private static @NotNull Optional<BodyId> bodyAt(final @NotNull ServerLevel level, final @NotNull Vec3 pos) {
        return SynaxisPhysics.bodyAt(level, new Vector3d(pos.x(), pos.y(), pos.z()))
                .filter(bodyId -> !bodyId.isGround());
    }

    private static @NotNull ResourceLocation cbc(final @NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", path);
    }

    private static @NotNull ResourceLocation cbcms(final @NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath("cbcmoreshells", path);
    }

    /**
     * The id string appears in the spawn-failure warning and is written into the launch tags; the
     * initializer turns a launch direction into the spawn initializer for this type.
     */
    private record MappedProjectile<S extends com.brabefen.shaolib.api.projectile.ProjectileServerState>(
            @NotNull String id,
            @NotNull com.brabefen.shaolib.api.projectile.ProjectileType<S> type,
            @NotNull Function<Vec3, ProjectileSpawnInitializer<S>> initializer
    ) {
    }

    /**
     * The compact constructor swaps a null fuze for MappedFuze.EMPTY, so fuze() is never null when
     * installFuze reads it.
     */
    private record ProjectileTraits(@NotNull TaovShaolibFuzeMapper.MappedFuze fuze, boolean tracer) {
        private ProjectileTraits {
            if (fuze == null) {
                fuze = TaovShaolibFuzeMapper.MappedFuze.EMPTY;
            }
        }
    }

    /**
     * All three are world-space values; direction is either a unit vector or Vec3.ZERO.
     */
    private record LaunchKinematics(@NotNull Vec3 position, @NotNull Vec3 velocity, @NotNull Vec3 direction) {
    }
}
