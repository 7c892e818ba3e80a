/*
 * Chooses the air weapon physics model from a munition property object. Rocket properties give
 * rocket physics with thrust ticks and terminal speed, other ballistic properties give
 * drag-and-gravity ballistic physics, and anything else, null included, gives unknown physics.
 * Each result carries the mount's launch envelope and a source label.
 */
package com.brabefen.taov.weapons.air.shaolib;

import com.brabefen.shaolib.munitions.config.properties.BallisticMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyComponents;
import com.brabefen.shaolib.munitions.config.properties.RocketMunitionProperties;
import com.brabefen.taov.core.airweapon.mount.AirWeaponMountConfig;
import com.brabefen.taov.core.airweapon.physics.AirLaunchEnvelope;
import com.brabefen.taov.core.airweapon.physics.AirWeaponPhysics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ShaolibAirWeaponPhysicsMapper {
    private ShaolibAirWeaponPhysicsMapper() {
    }

    @NotNull
    public static AirWeaponPhysics map(@NotNull AirWeaponMountConfig config, @Nullable Object property) {
        AirLaunchEnvelope launch = config.launchEnvelope();
        // The label is the property's simple class name, or the literal "null" when there is no
        // property.
        String sourceType = property == null ? "null" : property.getClass().getSimpleName();

        if (property instanceof BallisticMunitionProperties ballistic) {
            MunitionPropertyComponents.BallisticsProperties ballistics = ballistic.ballistics();
            // The rocket check sits inside the ballistic branch, so rocket properties that are not
            // also ballistic fall through to unknown physics.
            if (property instanceof RocketMunitionProperties rocket) {
                return AirWeaponPhysics.rocket(
                        launch,
                        ballistics.drag(),
                        effectiveGravity(config, ballistics.gravity()),
                        rocket.rocket().thrustTicks(),
                        rocket.rocket().terminalSpeed(),
                        sourceType
                );
            }
            return AirWeaponPhysics.ballistic(
                    launch,
                    ballistics.drag(),
                    effectiveGravity(config, ballistics.gravity()),
                    sourceType
            );
        }

        return AirWeaponPhysics.unknown(launch, sourceType);
    }

    private static double effectiveGravity(@NotNull AirWeaponMountConfig config, double gravity) {
        // A mount with noGravity zeroes gravity for both rocket and ballistic models; drag is
        // kept.
        return config.noGravity() ? 0.0 : gravity;
    }
}
