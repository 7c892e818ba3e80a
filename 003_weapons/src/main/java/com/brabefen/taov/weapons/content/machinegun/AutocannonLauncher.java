/*
 * Fires one autocannon volley from a server-side block entity reached through Host. fire requires
 * a ServerLevel, a host that may fire and a game time at or past the next fire tick. It then polls
 * one payload per barrel. For each payload it resolves the reaction, computes launch kinematics,
 * spawns the projectile, writes launch tags and posts a MunitionFireFact. Once at least one shot
 * succeeds, it schedules the next tick, plays one sound and reports the inventory change.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.taov.core.airweapon.identity.AirWeaponIds;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.launcher.PreparedLaunchPayload;
import com.brabefen.taov.weapons.content.reaction.AutocannonPayloadReaction;
import com.brabefen.taov.weapons.content.reaction.PayloadReactionSounds;
import com.brabefen.taov.weapons.content.reaction.PayloadReactions;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

import rbasamoyai.createbigcannons.index.CBCSoundEvents;

public final class AutocannonLauncher {
    /**
     * Converts per-second velocity to per-tick at 20 ticks per second. Example: 400 per second
     * becomes 20 per tick.
     */
    private static final double SECONDS_TO_TICKS = 0.05;
    /**
     * A vector whose squared length is below this value is treated as having no direction.
     */
    private static final double DIRECTION_EPSILON = 1e-8;

    private AutocannonLauncher() {
    }

    public static void fire(@NotNull Host host) {
        BlockEntity blockEntity = host.blockEntity();
        if (!(blockEntity.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        AutocannonFiringProfile profile = host.firingProfile();
        if (!host.canAutocannonFire()) {
            return;
        }
        long now = serverLevel.getGameTime();
        // While on cooldown, nothing happens. The next tick moves forward only after a successful
        // shot.
        if (now < host.nextAutocannonFireTick()) {
            return;
        }

        // A barrel count below one is treated as one, so at least one payload is polled.
        int barrelCount = Math.max(1, host.barrelCount());
        boolean firedAny = false;
        Vec3 soundPosition = null;
        // Starts at 1 and only grows, so the next fire tick is at least one tick ahead even when
        // every reaction cooldown is zero.
        int cooldownTicks = 1;
        var sound = host.defaultAutocannonFireSound();
        // canAutocannonFire is checked again before each barrel, so a host whose state changes in
        // onAutocannonProjectileFired can end the volley early. The first empty poll also ends the
        // volley.
        for (int barrelIndex = 0; barrelIndex < barrelCount && host.canAutocannonFire(); barrelIndex++) {
            var maybePayload = host.inventory().pollNextAutocannonPayload();
            if (maybePayload.isEmpty()) {
                break;
            }
            var payload = maybePayload.orElseThrow();
            TaovShaolibPayloadMapper.MappedProjectile mappedProjectile = payload.projectile();
            AutocannonPayloadReaction reaction = PayloadReactions.autocannon(
                host.launcherId(),
                mappedProjectile.resourceId(),
                host.defaultAutocannonReaction()
            );
            // The volley cooldown is the largest one among the polled payloads. Example: cooldowns
            // of 3 and 5 give a next fire tick of now + 5.
            cooldownTicks = Math.max(cooldownTicks, host.effectiveFireCooldownTicks(reaction));
            sound = PayloadReactionSounds.resolve(reaction.soundVariant(), sound);

            LaunchKinematics kinematics = launchKinematics(host, serverLevel.random, barrelIndex, barrelCount, reaction);
            Optional<ProjectileHandle<?>> handle = mappedProjectile.spawn(
                serverLevel,
                kinematics.position(),
                kinematics.velocity(),
                kinematics.angularVelocity(),
                kinematics.direction()
            );
            // On a failed spawn the payload is restored if it was consumed, and the volley stops.
            // Shots already fired by earlier barrels still count.
            if (handle.isEmpty()) {
                payload.restoreIfConsumed();
                TaovWeapons.LOGGER.warn("Autocannon fire failed for {} from {}", mappedProjectile.id(), profile.launcherKind());
                break;
            }

            ProjectileHandle<?> projectile = handle.orElseThrow();
            Optional<BodyId> fireBody = host.physicsBodyId();
            Optional<UUID> fireBodyId = TaovShaolibSourceBodies.primarySourceBodyId(fireBody);
            BlockPos blockPos = blockEntity.getBlockPos();
            // The tags record the block's air-weapon id, its position, the source body id, the
            // projectile id, the launcher kind and the profile's tag lifetime.
            TaovShaolibLaunchTags.write(projectile, AirWeaponIds.fromBlockEntity(blockEntity), blockPos, fireBodyId, mappedProjectile.id(), profile.launcherKind(), profile.launchTagTtlTicks());
            TaovShaolibSourceBodies.markSourceBodies(projectile, fireBody);
            NeoForge.EVENT_BUS.post(new MunitionFireFact(projectile, fireBodyId, kinematics.position()));
            host.onAutocannonProjectileFired(reaction);
            if (soundPosition == null) {
                soundPosition = kinematics.position();
            }
            firedAny = true;
        }

        // Cooldown, sound and inventory notification happen once per volley, at the first
        // successful muzzle's position.
        if (firedAny && soundPosition != null) {
            host.setNextAutocannonFireTick(now + cooldownTicks);
            serverLevel.playSound(null, soundPosition.x, soundPosition.y, soundPosition.z, sound, SoundSource.BLOCKS, 1.0F, 1.0F);
            host.onInventoryChanged();
        }
    }

    /**
     * Reads the physics view once and passes it to both the direction and launch-point callbacks.
     * World velocity is direction × speed × muzzle multiplier, plus omega × lever arm for the
     * muzzle's rotational motion, plus the body's linear velocity. Spread is then applied and the
     * result is scaled to per tick. Angular velocity is copied from the body unchanged.
     */
    private static @NotNull LaunchKinematics launchKinematics(
        @NotNull Host host,
        @NotNull RandomSource random,
        int barrelIndex,
        int barrelCount,
        @NotNull AutocannonPayloadReaction reaction
    ) {
        AutocannonFiringProfile profile = host.firingProfile();
        PhysicsBodyView view = host.readSelfPhysics();
        Vector3d direction = host.launchDirectionWorld(view);
        AutocannonLaunchPoint launchPoint = host.launchPoint(view, barrelIndex, barrelCount, direction);

        Vector3d angularVelocity = new Vector3d(view.omega());
        Vector3d velocity = new Vector3d(direction).mul(profile.projectileSpeed() * reaction.muzzleVelocityMultiplier());
        // cross mutates its receiver, so omega is copied first to leave the view's vector
        // untouched.
        velocity.add(new Vector3d(view.omega()).cross(launchPoint.radiusWorld()));
        velocity.add(view.velocity());
        applySpread(velocity, random, profile, reaction);
        velocity.mul(SECONDS_TO_TICKS);
        return new LaunchKinematics(
            toVec3(launchPoint.position()),
            toVec3(velocity),
            toVec3(angularVelocity),
            toVec3(direction)
        );
    }

    /**
     * Adds Gaussian noise to each axis of the velocity's unit direction, with deviation
     * spreadScale × projectileSpread × spreadMultiplier. It then restores the original speed, so
     * spread changes aim but not magnitude. Example: 1 × 0.02 × 1.5 gives 0.03. It skips the step
     * when spread is zero or the velocity, or the perturbed direction, has no usable direction.
     */
    private static void applySpread(
        @NotNull Vector3d velocity,
        @NotNull RandomSource random,
        @NotNull AutocannonFiringProfile profile,
        @NotNull AutocannonPayloadReaction reaction
    ) {
        if (profile.projectileSpread() <= 0.0 || velocity.lengthSquared() < DIRECTION_EPSILON) {
            return;
        }
        double speed = velocity.length();
        double deviation = profile.spreadScale() * profile.projectileSpread() * reaction.spreadMultiplier();
        // normalize writes into a new vector, so velocity stays unchanged until the final set.
        Vector3d direction = velocity.normalize(new Vector3d())
            .add(random.nextGaussian() * deviation, random.nextGaussian() * deviation, random.nextGaussian() * deviation);
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            return;
        }
        velocity.set(direction.normalize().mul(speed));
    }

    private static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Callbacks the launcher needs from the weapon block entity. The defaults supply the Create
     * Big Cannons autocannon fire sound, firing that is always allowed, the reaction's own
     * cooldown and an empty fire hook.
     */
    public interface Host extends MachineGunInventory.Owner {
        @NotNull BlockEntity blockEntity();

        @NotNull AutocannonPayloadSource inventory();

        @NotNull AutocannonFiringProfile firingProfile();

        @NotNull ResourceLocation launcherId();

        @NotNull AutocannonPayloadReaction defaultAutocannonReaction();

        default @NotNull SoundEvent defaultAutocannonFireSound() {
            return CBCSoundEvents.FIRE_AUTOCANNON.getMainEvent();
        }

        int barrelCount();

        default boolean canAutocannonFire() {
            return true;
        }

        long nextAutocannonFireTick();

        void setNextAutocannonFireTick(long fireTick);

        default int effectiveFireCooldownTicks(@NotNull AutocannonPayloadReaction reaction) {
            return reaction.cooldownTicks();
        }

        default void onAutocannonProjectileFired(@NotNull AutocannonPayloadReaction reaction) {
        }

        @NotNull Optional<BodyId> physicsBodyId();

        @NotNull PhysicsBodyView readSelfPhysics();

        @NotNull Vector3d launchDirectionWorld(@NotNull PhysicsBodyView view);

        /**
         * Receives the already computed world direction and the index of the barrel being fired,
         * so each barrel can use its own muzzle.
         */
        @NotNull AutocannonLaunchPoint launchPoint(
            @NotNull PhysicsBodyView view,
            int barrelIndex,
            int barrelCount,
            @NotNull Vector3d direction
        );
    }

    private record LaunchKinematics(Vec3 position, Vec3 velocity, Vec3 angularVelocity, Vec3 direction) {
    }
}
