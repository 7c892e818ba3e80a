/*
 * Reacts to munition-fire events posted on the NeoForge event bus by clearing smoke along the shot
 * and, when the shot carries a fire body id, publishing a MunitionFiredFact with the firing
 * position. Both actions go through the arcade host found for the projectile's server; with no
 * host, an event does nothing. Events reach onMunitionFire only after register has been called,
 * and the registered flag keeps repeated calls from adding the listener twice.
 */
package com.brabefen.taov.arcade.infrastructure.munition;

import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.MunitionFiredFact;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.core.foundation.server.effect.MinecraftSmokeCloudService;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public final class MunitionFireFactSource {
    private static final String TAG_POWER = "TaovAirWeaponPower";
    private static final int SMOKE_CLEAR_SAMPLES = 5;
    private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-9;
    /**
     * Read and written only inside synchronized register, so concurrent first calls still add a
     * single listener and each event is handled once.
     */
    private static boolean registered;

    private MunitionFireFactSource() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(MunitionFireFactSource::onMunitionFire);
    }

    private static void onMunitionFire(MunitionFireFact event) {
        if (event == null || event.projectile() == null) {
            return;
        }
        ServerLevel level = event.projectile().level();
        if (level == null) {
            return;
        }
        // Smoke clearing runs before the fact is published, and it runs even when the shot has no
        // fire body id.
        ArcadeServerHosts.find(level.getServer()).ifPresent(host -> {
            clearSmokeAlongShot(host.smokeClouds(), level, event);
            event.fireBodyId().ifPresent(fireBodyId -> {
                Vec3 position = event.position();
                WorldPose pose = new WorldPose(
                        level.dimension().location().toString(),
                        position.x,
                        position.y,
                        position.z
                );
                host.publish(new MunitionFiredFact(fireBodyId, pose));
            });
        });
    }

    private static void clearSmokeAlongShot(MinecraftSmokeCloudService smokeClouds, ServerLevel level, MunitionFireFact event) {
        CompoundTag tag = event.projectile().transientStore().tag();
        // Shots without the power entry in the projectile's transient tag clear no smoke.
        if (!tag.contains(TAG_POWER)) {
            return;
        }
        double power = tag.getDouble(TAG_POWER);
        // NaN, infinite, zero or negative power all skip clearing, so the sample loop never uses
        // an unusable spacing.
        if (!Double.isFinite(power) || power <= 0.0) {
            return;
        }
        Vec3 direction = event.projectile().projectile().velocity();
        // A squared length below 1.0E-9 means a speed under about 3.2E-5; such a vector is too
        // short to normalize into a usable direction.
        if (direction.lengthSqr() < MIN_DIRECTION_LENGTH_SQ) {
            return;
        }
        direction = direction.normalize();
        Vec3 position = event.position();
        // Clear smoke at points spaced by the weapon power along the firing direction.
        for (int sample = 0; sample < SMOKE_CLEAR_SAMPLES; sample++) {
            // With power 4, the five samples sit 0, 4, 8, 12 and 16 blocks from the firing
            // position, and each call is given the same power of 4. Sample 0 is the muzzle
            // position itself.
            smokeClouds.clearSmokeByExplosion(level, position.add(direction.scale(power * sample)), power);
        }
    }
}
