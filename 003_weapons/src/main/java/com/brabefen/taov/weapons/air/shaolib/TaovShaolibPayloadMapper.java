/*
 * Turns a loaded payload item stack into a MappedProjectile, which holds an id and a spawner that
 * creates the matching Shaolib projectile type only when its spawn method is called. Each weapon
 * entry point checks the stack's item registry path or item class and reads fuze and tracer traits
 * from the whole payload. It then delegates to byId, which pairs a projectile type with an
 * initializer factory. The factories apply the type's template setup, orientation, angular
 * velocity and tracer flag to the new instance. For fuzed shells and guided missiles, they also
 * install the mapped fuze on the projectile's server state through the handle.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.api.projectile.ProjectileInstance;
import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.api.projectile.ProjectileSpawnInitializer;
import com.brabefen.shaolib.api.projectile.ProjectileType;
import com.brabefen.shaolib.api.projectile.ShaolibProjectiles;
import com.brabefen.shaolib.api.projectile.chunkload.ProjectileChunkLoadPolicy;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.projectile.MunitionProjectileUtil;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellData;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.TaovWeaponPayloadItems;
import com.brabefen.taov.weapons.munitions.TaovMunitionsProjectiles;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoType;
import rbasamoyai.createbigcannons.munitions.autocannon.AutocannonRoundItem;
import rbasamoyai.createbigcannons.munitions.autocannon.ap_round.APAutocannonRoundItem;
import rbasamoyai.createbigcannons.munitions.autocannon.flak.FlakAutocannonRoundItem;

/**
 * Map CBC payload stacks to Shaolib ProjectileType templates. No Create Big
 * Cannons entities are spawned here.
 */
public final class TaovShaolibPayloadMapper {
    /**
     * These are entity type ids of Create Big Cannons autocannon rounds, used to recognise AP and
     * flak rounds by the entity they would spawn when the item's class is not the dedicated AP or
     * flak round class.
     */
    private static final ResourceLocation CBC_AP_AUTOCANNON = ResourceLocation.fromNamespaceAndPath("createbigcannons", "ap_autocannon");
    private static final ResourceLocation CBC_FLAK_AUTOCANNON = ResourceLocation.fromNamespaceAndPath("createbigcannons", "flak_autocannon");
    private TaovShaolibPayloadMapper() {}

    @NotNull
    public static Optional<MappedProjectile> rocket(@NotNull ItemStack payload) {
        // An empty stack maps to no projectile, and its traits are never read.
        if (payload.isEmpty()) {
            return Optional.empty();
        }
        // Only the path of the item key is compared, so the namespace is ignored and any item
        // whose path is he_rocket or aphe_rocket matches.
        String payloadPath = BuiltInRegistries.ITEM.getKey(payload.getItem()).getPath();
        // Traits are read from the full payload before the switch, even when the path matches no
        // case.
        PayloadTraits traits = traits(payload);
        return switch (payloadPath) {
            case "he_rocket" -> byId("he_rocket", traits);
            case "aphe_rocket" -> byId("aphe_rocket", traits);
            default -> Optional.empty();
        };
    }

    @NotNull
    public static Optional<MappedProjectile> bomb(@NotNull ItemStack payload) {
        if (payload.isEmpty()) {
            return Optional.empty();
        }
        String payloadPath = BuiltInRegistries.ITEM.getKey(payload.getItem()).getPath();
        PayloadTraits traits = traits(payload);
        return switch (payloadPath) {
            case "he_bomb" -> byId("he_bomb", traits);
            case "aphe_bomb" -> byId("aphe_bomb", traits);
            default -> Optional.empty();
        };
    }

    @NotNull
    public static Optional<MappedProjectile> smoke(@NotNull ItemStack payload) {
        if (payload.isEmpty()) {
            return Optional.empty();
        }
        // Unlike rocket and bomb, the path comes from the effective projectile stack inside the
        // payload, while the traits still come from the outer payload.
        ItemStack projectileStack = TaovWeaponPayloadItems.effectiveProjectile(payload);
        String projectilePath = BuiltInRegistries.ITEM.getKey(projectileStack.getItem()).getPath();
        PayloadTraits traits = traits(payload);
        return switch (projectilePath) {
            case "smoke_shell" -> byId("smoke_shell", traits);
            default -> Optional.empty();
        };
    }

    @NotNull
    public static Optional<MappedProjectile> rack(@NotNull ItemStack payload) {
        // A rack accepts either kind: rockets are tried first, then bombs, and a stack matching
        // neither yields empty. Traits may be read twice in that path.
        Optional<MappedProjectile> rocket = rocket(payload);
        if (rocket.isPresent()) {
            return rocket;
        }
        return bomb(payload);
    }
    @NotNull
    public static Optional<MappedProjectile> hellfire(@NotNull ItemStack payload) {
        if (payload.isEmpty()) {
            return Optional.empty();
        }
        String payloadPath = BuiltInRegistries.ITEM.getKey(payload.getItem()).getPath();
        PayloadTraits traits = traits(payload);
        return switch (payloadPath) {
            // Both spellings map to the same id, so the returned MappedProjectile always carries
            // hellfire_missile.
            case "hellfire_missile", "hell_fire_missile" -> byId("hellfire_missile", traits);
            default -> Optional.empty();
        };
    }

    @NotNull
    public static Optional<MappedProjectile> tau(@NotNull ItemStack payload) {
        if (payload.isEmpty()) {
            return Optional.empty();
        }
        String payloadPath = BuiltInRegistries.ITEM.getKey(payload.getItem()).getPath();
        PayloadTraits traits = traits(payload);
        return switch (payloadPath) {
            case "tau_missile" -> byId("tau_missile", traits);
            default -> Optional.empty();
        };
    }
    @NotNull
    public static Optional<MappedProjectile> machineGun(@NotNull ItemStack payload) {
        if (payload.isEmpty()) {
            return Optional.empty();
        }

        // The ammo inside the payload decides the bullet type, and fuze and tracer still come from
        // the outer payload.
        ItemStack projectileStack = TaovWeaponPayloadItems.effectiveProjectile(payload);

        PayloadTraits traits = traits(payload);

        // The checks run in order and the first match wins. Machine-gun autocannon ammo never
        // reaches the AP or flak tests, and anything that fails all three yields empty.
        if (projectileStack.getItem() instanceof AutocannonAmmoItem ammo
                && ammo.getType() == AutocannonAmmoType.MACHINE_GUN) {
            return byId("machine_gun_bullet", traits);
        }

        if (isApAutocannon(projectileStack)) {
            return byId("ap_autocannon", traits);
        }

        if (isFlakAutocannon(projectileStack)) {
            return byId("flak_autocannon", traits);
        }


        return Optional.empty();
    }

    /**
     * Resolves a normalised id to a type plus initializer factory, and an unknown id yields empty.
     * Every template initializer uses the IF_ALREADY_LOADED chunk-load policy. The machine-gun
     * bullet gets no fuze or orientation, autocannon rounds keep their template orientation,
     * rockets, bombs and smoke are turned along the launch direction, and both missiles use the
     * guided-missile initializer.
     */
    @NotNull
    public static Optional<MappedProjectile> byId(@NotNull String id, @NotNull PayloadTraits traits) {
        return switch (id) {
            // Plain shell data only, so any fuze in the payload is not installed for machine-gun
            // bullets.
            case "machine_gun_bullet" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.MACHINE_GUN_BULLET,
                    shellDataInitializer(TaovMunitionsProjectiles.MACHINE_GUN_BULLET_TEMPLATE.projectile().instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits)
            ));
            // alignForward is false, so AP rounds keep whatever orientation the template sets, and
            // only angular velocity, tracer and fuze are applied.
            case "ap_autocannon" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.AP_AUTOCANNON,
                    fuzedShellInitializer(TaovMunitionsProjectiles.AP_AUTOCANNON_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, false)
            ));
            case "flak_autocannon" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.FLAK_AUTOCANNON,
                    fuzedShellInitializer(TaovMunitionsProjectiles.FLAK_AUTOCANNON_TEMPLATE.projectile().instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, false)
            ));
            // alignForward is true for rockets, bombs and smoke, so their orientation is derived
            // from the launch direction.
            case "he_rocket" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.HE_ROCKET,
                    fuzedShellInitializer(TaovMunitionsProjectiles.HE_ROCKET_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, true)
            ));
            case "aphe_rocket" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.APHE_ROCKET,
                    fuzedShellInitializer(TaovMunitionsProjectiles.APHE_ROCKET_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, true)
            ));
            case "he_bomb" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.HE_BOMB,
                    fuzedShellInitializer(TaovMunitionsProjectiles.HE_BOMB_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, true)
            ));
            case "aphe_bomb" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.APHE_BOMB,
                    fuzedShellInitializer(TaovMunitionsProjectiles.APHE_BOMB_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, true)
            ));
            case "smoke_shell" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.SMOKE_SHELL,
                    fuzedShellInitializer(TaovMunitionsProjectiles.SMOKE_SHELL_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits, true)
            ));
            // Guided missiles are always oriented along the launch direction and get the payload's
            // fuze after spawn.
            case "hellfire_missile" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.HELLFIRE_MISSILE,
                    guidedMissileInitializer(TaovMunitionsProjectiles.HELLFIRE_MISSILE_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits)
            ));
            case "tau_missile" -> Optional.of(mapped(
                    id,
                    TaovMunitionsProjectiles.TAU_MISSILE,
                    guidedMissileInitializer(TaovMunitionsProjectiles.TAU_MISSILE_TEMPLATE.instanceInitializer(ProjectileChunkLoadPolicy.IF_ALREADY_LOADED), traits)
            ));
            default -> Optional.empty();
        };
    }

    /**
     * A round counts as AP either by its item class or, for a generic autocannon round, by the
     * registry id of the entity type it reports.
     */
    private static boolean isApAutocannon(@NotNull ItemStack projectileStack) {
        return projectileStack.getItem() instanceof APAutocannonRoundItem
                || isAutocannonRoundType(projectileStack, CBC_AP_AUTOCANNON);
    }

    private static boolean isFlakAutocannon(@NotNull ItemStack projectileStack) {
        return projectileStack.getItem() instanceof FlakAutocannonRoundItem
                || isAutocannonRoundType(projectileStack, CBC_FLAK_AUTOCANNON);
    }

    private static boolean isAutocannonRoundType(@NotNull ItemStack projectileStack, @NotNull ResourceLocation expected) {
        // Non-round items fail before any entity type lookup.
        if (!(projectileStack.getItem() instanceof AutocannonRoundItem round)) {
            return false;
        }
        ResourceLocation actual = BuiltInRegistries.ENTITY_TYPE.getKey(round.getEntityType(projectileStack));
        // Comparing from the expected side means a missing registry key gives false rather than an
        // exception.
        return expected.equals(actual);
    }
    @NotNull
    private static <S extends ProjectileServerState> MappedProjectile mapped(@NotNull String id,
                                                                             @NotNull ProjectileType<S> type,
                                                                             @NotNull BiFunction<Vec3, Vec3, ProjectileSpawnInitializer<S>> initializer) {
        // Each call builds a fresh spawn initializer from the direction and angular velocity of
        // that shot. Note that the factory takes them as (direction, angularVelocity), unlike the
        // Spawner's parameter order.
        return new MappedProjectile(id, (level, position, velocity, angularVelocity, direction) -> {
            ProjectileHandle<S> handle = ShaolibProjectiles.spawn(level, type, position, velocity, initializer.apply(direction, angularVelocity));
            // Both a null handle and one that is already dead become empty, so callers only
            // receive live handles.
            return handle == null || !handle.alive() ? Optional.empty() : Optional.of(handle);
        });
    }

    @NotNull
    private static <S extends ProjectileServerState> BiFunction<Vec3, Vec3, ProjectileSpawnInitializer<S>> fuzedShellInitializer(@NotNull Consumer<ProjectileInstance> templateInitializer,
                                                                                                                              @NotNull PayloadTraits traits,
                                                                                                                              boolean alignForward) {
        // The template runs first so the orientation, angular velocity and tracer set afterwards
        // override it. The second callback of both() installs the fuze on the handle's server
        // state.
        return (direction, angularVelocity) -> ProjectileSpawnInitializer.both(projectile -> {
            templateInitializer.accept(projectile);
            // Without alignment, the orientation is whatever the template left.
            if (alignForward) {
                projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
            }
            projectile.setAngularVelocity(angularVelocity);
            // The tracer flag is only ever set to true here and never cleared, so a template that
            // already enables it keeps it.
            if (traits.tracer) {
                projectile.set(FuzedShellData.TRACER, true);
            }
        }, handle -> installFuze(traits.fuze, handle.state()));
    }

    @NotNull
    private static <S extends ProjectileServerState> BiFunction<Vec3, Vec3, ProjectileSpawnInitializer<S>> shellDataInitializer(@NotNull Consumer<ProjectileInstance> templateInitializer,
                                                                                                                              @NotNull PayloadTraits traits) {
        // Instance-only initializer: there is no handle callback, so no fuze is installed and the
        // orientation is left to the template.
        return (direction, angularVelocity) -> ProjectileSpawnInitializer.instance(projectile -> {
            templateInitializer.accept(projectile);
            if (traits.tracer) {
                projectile.set(FuzedShellData.TRACER, true);
            }
            projectile.setAngularVelocity(angularVelocity);
        });
    }

    @NotNull
    private static BiFunction<Vec3, Vec3, ProjectileSpawnInitializer<GuidedMissileState>> guidedMissileInitializer(@NotNull Consumer<ProjectileInstance> templateInitializer,
                                                                                                                    @NotNull PayloadTraits traits) {
        // Same as the fuzed initializer with alignment always on, but typed to GuidedMissileState.
        return (direction, angularVelocity) -> ProjectileSpawnInitializer.both(projectile -> {
            templateInitializer.accept(projectile);
            projectile.setOrientation(MunitionProjectileUtil.orientationFromDirection(direction));
            projectile.setAngularVelocity(angularVelocity);
            if (traits.tracer) {
                projectile.set(FuzedShellData.TRACER, true);
            }
        }, handle -> installFuze(traits.fuze, handle.state()));
    }


    private static void installFuze(@NotNull TaovShaolibFuzeMapper.MappedFuze mapped, @NotNull ProjectileServerState state) {
        // The fuze is installed only on states that accept one and only when the mapped fuze has a
        // non-empty stack; otherwise it is skipped silently. Installation precedes
        // applyInitialState so the initial state applies to the installed fuze.
        if (state instanceof FuzedMunitionState fuzed && !mapped.stack().isEmpty()) {
            fuzed.installFuze(mapped.stack());
            mapped.applyInitialState(fuzed);
        }
    }

    @NotNull
    public static PayloadTraits traits(@NotNull ItemStack payload) {
        // The fuze item goes through TaovShaolibFuzeMapper, and tracer is true exactly when the
        // payload has a non-empty tracer item.
        TaovWeaponPayloadItems.PayloadItems items = TaovWeaponPayloadItems.fromPayload(payload);
        return new PayloadTraits(TaovShaolibFuzeMapper.map(items.fuzeItem()), !items.tracerItem().isEmpty());
    }

    /**
     * Deferred spawn action, so a mapping can be computed once and fired later with per-shot
     * position, velocity, spin and direction.
     */
    @FunctionalInterface
    public interface Spawner {
        @NotNull
        Optional<ProjectileHandle<?>> spawn(@NotNull ServerLevel level,
                                            @NotNull Vec3 position,
                                            @NotNull Vec3 velocity,
                                            @NotNull Vec3 angularVelocity,
                                            @NotNull Vec3 direction);
    }

    public record MappedProjectile(@NotNull String id, @NotNull Spawner spawner) {
        @NotNull
        public ResourceLocation resourceId() {
            // tryParse also accepts a bare path such as he_rocket, so the colon check is what
            // decides. For example, he_rocket becomes TaovWeapons.id("he_rocket"), while an id
            // containing a colon that parses is kept as given.
            ResourceLocation parsed = ResourceLocation.tryParse(id);
            return parsed != null && id.contains(":") ? parsed : TaovWeapons.id(id);
        }

        @NotNull
        public Optional<ProjectileHandle<?>> spawn(@NotNull ServerLevel level,
                                                   @NotNull Vec3 position,
                                                   @NotNull Vec3 velocity,
                                                   @NotNull Vec3 angularVelocity,
                                                   @NotNull Vec3 direction) {
            return spawner.spawn(level, position, velocity, angularVelocity, direction);
        }
    }

    public record PayloadTraits(TaovShaolibFuzeMapper.MappedFuze fuze, boolean tracer) {
        /**
         * Represents no fuze and no tracer.
         */
        public static final PayloadTraits EMPTY = new PayloadTraits(TaovShaolibFuzeMapper.MappedFuze.EMPTY, false);

        public PayloadTraits {
            // A null fuze becomes MappedFuze.EMPTY, so installFuze can call stack() without a null
            // check.
            fuze = fuze == null ? TaovShaolibFuzeMapper.MappedFuze.EMPTY : fuze;
        }
    }
}
