/*
 * Handles the munitions event raised when a penetrating projectile is about to destroy a block.
 * The handler either cancels the event, or lets it proceed and records the block in the arena
 * mutation tracker. Blocks that are part of a physics body pass through without being tracked.
 * Dimensions whose host has terrain damage disabled always cancel. Otherwise the server config's
 * penetration boundary settings and the server's arcade host decide.
 */
package com.brabefen.taov.arcade.infrastructure.shaolib;

import com.brabefen.shaolib.munitions.api.penetration.ProjectilePenetrationBlockDestroyEvent;
import com.brabefen.taov.arcade.config.TaovArcadeConfigs;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHost;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.infrastructure.snapshot.ArenaWorldMutationTracker;

import java.util.Optional;

import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public final class ShaolibMunitionsPenetrationBoundary {
    private static boolean registered;

    private ShaolibMunitionsPenetrationBoundary() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ShaolibMunitionsPenetrationBoundary::onBlockDestroy);
    }

    private static void onBlockDestroy(ProjectilePenetrationBlockDestroyEvent event) {
        // Only world blocks are policed here, so an event carrying a body id is neither cancelled
        // nor recorded.
        if (event.bodyId().isPresent()) {
            return;
        }
        // The arena bounds test is made against the block's centre point.
        Vec3 position = Vec3.atCenterOf(event.blockPos());
        Optional<ArcadeServerHost> host = ArcadeServerHosts.find(event.level().getServer());
        if (host.map(found -> found.isTerrainDamageDisabled(event.level().dimension().location().toString()))
                .orElse(false)) {
            event.setCanceled(true);
            return;
        }
        // With the boundary disabled, any destruction that was not vetoed above is allowed, but it
        // is still recorded in the tracker.
        if (!TaovArcadeConfigs.SERVER.penetrationBoundary.enabled()) {
            ArenaWorldMutationTracker.recordDestroyedBlock(event.level(), event.blockPos());
            return;
        }
        boolean allowWithoutMatch = TaovArcadeConfigs.SERVER.penetrationBoundary.allowBlockDamageWithoutMatch();
        boolean fullContain = TaovArcadeConfigs.SERVER.penetrationBoundary.fullContain();
        // When the server has no arcade host, the allowWithoutMatch setting decides on its own.
        // Only allowed destruction is recorded, after this check.
        boolean allowed = host
                .map(found -> found.allowsArenaBoundedBlockDamage(
                        event.level().dimension().location().toString(),
                        position,
                        allowWithoutMatch,
                        fullContain
                ))
                .orElse(allowWithoutMatch);
        if (!allowed) {
            event.setCanceled(true);
            return;
        }
        ArenaWorldMutationTracker.recordDestroyedBlock(event.level(), event.blockPos());
    }
}
