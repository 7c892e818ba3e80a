/*
 * Turns the split collision events posted on the NeoForge bus into HighSpeedBodyCollisionFact
 * records for the arcade host of the collision's server. Both handlers apply the same configured
 * speed threshold. Each then publishes a fact carrying the level's dimension id, the first body
 * id, the other body id when there is one, the collision kind and the closing speed.
 */
package com.brabefen.taov.arcade.infrastructure.collision;

import com.brabefen.taov.arcade.config.TaovArcadeConfigs;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.HighSpeedBodyCollisionFact;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

public final class ArcadeBodyCollisionFactSource {
    private static boolean registered;

    private ArcadeBodyCollisionFactSource() {
    }

    /**
     * The synchronized check-and-set on registered makes repeat calls no-ops, so each listener is
     * added to the bus once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ArcadeBodyCollisionFactSource::onBodyToBodyCollision);
        NeoForge.EVENT_BUS.addListener(ArcadeBodyCollisionFactSource::onBodyToWorldCollision);
    }

    private static void onBodyToBodyCollision(BodyToBodyCollisionEvent event) {
        if (!exceedsThreshold(event.collision().normalClosingSpeed())) {
            return;
        }

        ServerLevel level = event.context().level();
        // Nothing is published when no host is found for this server.
        ArcadeServerHosts.find(level.getServer()).ifPresent(host -> host.publish(new HighSpeedBodyCollisionFact(
                level.dimension().location().toString(),
                event.firstBody().id().id(),
                Optional.of(event.secondBody().id().id()),
                HighSpeedBodyCollisionFact.Kind.BODY_TO_BODY,
                event.collision().normalClosingSpeed()
        )));
    }

    private static void onBodyToWorldCollision(BodyToWorldCollisionEvent event) {
        if (!exceedsThreshold(event.collision().normalClosingSpeed())) {
            return;
        }

        ServerLevel level = event.context().level();
        ArcadeServerHosts.find(level.getServer()).ifPresent(host -> host.publish(new HighSpeedBodyCollisionFact(
                level.dimension().location().toString(),
                event.body().id().id(),
                Optional.empty(),
                HighSpeedBodyCollisionFact.Kind.BODY_TO_WORLD,
                event.collision().normalClosingSpeed()
        )));
    }

    /**
     * The comparison is strictly greater: with a threshold of 10.0, a speed of 10.0 is dropped and
     * 10.5 is published.
     */
    static boolean exceedsThreshold(double normalClosingSpeed) {
        return normalClosingSpeed > TaovArcadeConfigs.SERVER.collisionActorDestruction.normalClosingSpeedThreshold();
    }
}
