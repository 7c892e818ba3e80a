/*
 * Clears arcade smoke clouds around each projectile-library explosion, using the host found for
 * the explosion's server; register adds the listener once.
 */
package com.brabefen.taov.arcade.infrastructure.shaolib;

import com.brabefen.shaolib.api.explosion.ExplosionEvent;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;

import net.neoforged.neoforge.common.NeoForge;

public final class ShaolibSmokeExplosionSource {
    private static boolean registered;

    private ShaolibSmokeExplosionSource() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ShaolibSmokeExplosionSource::onExplosion);
    }

    private static void onExplosion(ExplosionEvent event) {
        if (event == null) {
            return;
        }
        // The clearing radius passed on is four times the explosion radius, so a 2.5 explosion
        // passes 10.0. Servers with no arcade host are skipped.
        ArcadeServerHosts.find(event.level().getServer())
                .ifPresent(host -> host.smokeClouds().clearSmokeByExplosion(
                        event.level(),
                        event.center(),
                        event.radius() * 4.0F
                ));
    }
}
