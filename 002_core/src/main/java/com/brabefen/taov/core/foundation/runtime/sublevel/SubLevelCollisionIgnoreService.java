/*
 * Decides whether a player skips collision with Sable sub-levels and keeps the client's view of
 * that in step with the server. On the server, a player is ignored when the config disables player
 * collision or when their UUID is in a shared set. set and toggle change that set and then send
 * the resulting effective value to the player's client. On a client-side level, the answer comes
 * from SubLevelCollisionIgnoreClientState. ignoredCollisionInfo returns a collision result that
 * keeps the requested motion and clears Sable's tracked sub-level and inherited velocity on the
 * entity.
 */
package com.brabefen.taov.core.foundation.runtime.sublevel;

import com.brabefen.taov.core.config.TaovCoreConfigs;
import com.brabefen.taov.core.foundation.client.SubLevelCollisionIgnoreClientState;
import com.brabefen.taov.core.foundation.network.TaovCorePackets;

import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.LivingEntityMovementExtension;
import dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLEnvironment;

public final class SubLevelCollisionIgnoreService {
    /**
     * Backed by ConcurrentHashMap, so concurrent reads and writes need no external locking. It
     * holds only per-player opt-ins, not the config-wide switch.
     */
    private static final Set<UUID> IGNORED_SERVER_PLAYERS = ConcurrentHashMap.newKeySet();

    private SubLevelCollisionIgnoreService() {
    }

    public static boolean isIgnored(Entity entity) {
        // Non-player entities are never ignored.
        if (entity instanceof Player player) {
            // Client-side levels consult the client state only when the running dist is the
            // client; otherwise the result is false.
            if (entity.level().isClientSide()) {
                return FMLEnvironment.dist.isClient() && SubLevelCollisionIgnoreClientState.isIgnored(entity);
            }
            return TaovCoreConfigs.SERVER.subLevelCollision.disablePlayerCollision()
                || IGNORED_SERVER_PLAYERS.contains(player.getUUID());
        }
        return false;
    }

    /**
     * Flips only the per-player set entry; when the config disables all player collision, the
     * returned effective value stays true either way.
     */
    public static boolean toggle(ServerPlayer player) {
        return set(player, !IGNORED_SERVER_PLAYERS.contains(player.getUUID()));
    }

    public static boolean set(ServerPlayer player, boolean ignored) {
        if (ignored) {
            IGNORED_SERVER_PLAYERS.add(player.getUUID());
        } else {
            IGNORED_SERVER_PLAYERS.remove(player.getUUID());
        }
        // The returned and sent value includes the config switch, so set(player, false) can still
        // report true.
        boolean effectiveIgnored = isIgnored(player);
        TaovCorePackets.sendSubLevelCollisionIgnore(player, effectiveIgnored);
        return effectiveIgnored;
    }

    public static void sync(ServerPlayer player) {
        TaovCorePackets.sendSubLevelCollisionIgnore(player, isIgnored(player));
    }

    public static void syncAll(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sync(player);
        }
    }

    /**
     * Only removes the set entry and sends nothing; it is called on logout, so a returning player
     * starts from the config default.
     */
    public static void clear(ServerPlayer player) {
        IGNORED_SERVER_PLAYERS.remove(player.getUUID());
    }

    public static void clearAll() {
        IGNORED_SERVER_PLAYERS.clear();
    }

    /**
     * The entity's Sable tracking state is cleared first, and then a fresh CollisionInfo is
     * returned whose only assigned field is the unchanged motion.
     */
    public static SubLevelEntityCollision.CollisionInfo ignoredCollisionInfo(Entity entity, Vec3 collisionMotion) {
        clearSableMotionState(entity);
        SubLevelEntityCollision.CollisionInfo collisionInfo = new SubLevelEntityCollision.CollisionInfo();
        collisionInfo.motion = collisionMotion;
        return collisionInfo;
    }

    private static void clearSableMotionState(Entity entity) {
        if (entity instanceof EntityMovementExtension movementExtension) {
            movementExtension.sable$setTrackingSubLevel(null);
        }
        if (entity instanceof LivingEntityMovementExtension livingExtension) {
            livingExtension.sable$getInheritedVelocity().zero();
        }
    }
}
