/*
 * Serves rangefinder requests from clients. handle checks the payload direction against the
 * player's server-side look, resolves the seat session and optics, and picks a ray origin. It then
 * throttles per player and dispatches a request to the registered handlers. The responder emits at
 * most one result event to the scope's block entity. Cooldown ticks are kept per server in a
 * static map, which clearPlayer and stop prune.
 */
package com.brabefen.taov.core.seatoptics.server;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.core.seatoptics.SeatOpticsRangeResultEvent;
import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;
import com.brabefen.taov.core.seatoptics.network.ServerboundSeatOpticsRangeRequestPayload;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceHandlers;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceRequest;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceResponder;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public final class SeatOpticsRangeService {
    public static final int COOLDOWN_TICKS = 10;
    private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-9;
    /**
     * Cosine of 15 degrees, about 0.966, so the client direction must lie within 15 degrees of the
     * player's server-side look.
     */
    private static final double MIN_DIRECTION_DOT = Math.cos(Math.toRadians(15.0));
    /**
     * Keyed by server identity, and each entry maps a player to the tick of their last accepted
     * request.
     */
    private static final IdentityHashMap<MinecraftServer, Map<UUID, Long>> LAST_REQUESTS =
            new IdentityHashMap<>();

    private SeatOpticsRangeService() {
    }

    public static void handle(
            ServerPlayer player,
            ServerboundSeatOpticsRangeRequestPayload payload
    ) {
        // A null payload or a non-finite or near-zero direction is dropped silently, with no
        // reply.
        if (player == null || payload == null
                || !finite(payload.direction())
                || payload.direction().lengthSqr() < MIN_DIRECTION_LENGTH_SQ) {
            return;
        }
        Vec3 direction = payload.direction().normalize();
        Vec3 serverLook = player.getLookAngle();
        // Both sides are unit vectors here; for example, a direction 20 degrees off gives a dot of
        // about 0.940, which is below 0.966, so it is ignored.
        if (serverLook.lengthSqr() < MIN_DIRECTION_LENGTH_SQ
                || direction.dot(serverLook.normalize()) < MIN_DIRECTION_DOT) {
            return;
        }

        WeaponHudService.SessionSource source = WeaponHudService
                .sessionSource(player, payload.sessionId(), payload.sourceInstanceId())
                .orElse(null);
        if (source == null
                || source.source().isRemoved()
                || source.source().getLevel() != player.serverLevel()) {
            return;
        }
        SeatOpticsSnapshot optics = source.optics().orElse(null);
        if (optics == null) {
            return;
        }

        // With the scope view active, the ray starts at the scope's model-space origin mapped into
        // the world through its physics body; otherwise it starts at the player's eyes.
        Vec3 origin = payload.scopeViewActive()
                ? scopeOrigin(player, optics)
                : player.getEyePosition();
        if (origin == null) {
            return;
        }

        long tick = player.getServer().getTickCount();
        Map<UUID, Long> cooldowns = LAST_REQUESTS.computeIfAbsent(
                player.getServer(),
                server -> new LinkedHashMap<>()
        );
        // Far-past sentinel so a player's first request is never throttled
        long previous = cooldowns.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2);
        // A player is throttled only after passing the checks above. Ticks 100 then 109 give a gap
        // of 9, which is throttled, while 110 gives 10 and passes.
        if (tick - previous < COOLDOWN_TICKS) {
            return;
        }
        // The tick is recorded before the request is built, so a request that then fails
        // construction or finds no handler still starts the cooldown.
        cooldowns.put(player.getUUID(), tick);

        PlayerFindDistanceRequest request;
        // Construction validates again, so a non-finite origin ends the request silently.
        try {
            request = new PlayerFindDistanceRequest(
                    player,
                    source.sessionId(),
                    source.sourceInstanceId(),
                    source.seat(),
                    source.source(),
                    optics,
                    payload.scopeViewActive(),
                    origin,
                    direction
            );
        } catch (IllegalArgumentException ignored) {
            return;
        }
        OneShotResponder responder = new OneShotResponder(source.source());
        // The boolean result is unused, and any result leaves only through the responder's emitted
        // event.
        PlayerFindDistanceHandlers.dispatch(request, responder);
    }

    /**
     * Removes one player's last tick so their next request is not throttled. If the server has no
     * table, nothing happens.
     */
    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        Map<UUID, Long> cooldowns = LAST_REQUESTS.get(server);
        if (cooldowns != null) {
            cooldowns.remove(playerId);
        }
    }

    /**
     * Drops the server's whole table, and a later request on that server starts a fresh one.
     */
    public static void stop(MinecraftServer server) {
        LAST_REQUESTS.remove(server);
    }

    /**
     * Returns null when no non-empty physics body exists for the scope id in the player's
     * dimension.
     */
    private static Vec3 scopeOrigin(ServerPlayer player, SeatOpticsSnapshot optics) {
        PhysicsBodyView body = SynaxisPhysics.body(new BodyId(
                player.level().dimension(),
                optics.scopeBodyId()
        )).filter(view -> !view.isEmpty()).orElse(null);
        if (body == null) {
            return null;
        }
        Vector3d world = body.modelToWorldPosition(new Vector3d(
                optics.originModelX(),
                optics.originModelY(),
                optics.originModelZ()
        ));
        return new Vec3(world.x(), world.y(), world.z());
    }

    private static boolean finite(Vec3 value) {
        return value != null
                && Double.isFinite(value.x)
                && Double.isFinite(value.y)
                && Double.isFinite(value.z);
    }

    /**
     * Accepts one result per dispatch: the first valid call emits a range result event to the
     * scope block entity, and later calls return false.
     */
    private static final class OneShotResponder implements PlayerFindDistanceResponder {
        private final BlockEntity source;
        private boolean completed;

        private OneShotResponder(BlockEntity source) {
            this.source = source;
        }

        @Override
        public boolean measured(double distanceMeters) {
            return finish(distanceMeters, false);
        }

        @Override
        public boolean maximum(double maximumMeters) {
            return finish(maximumMeters, true);
        }

        @Override
        public boolean completed() {
            return completed;
        }

        private boolean finish(double distanceMeters, boolean maximum) {
            // NaN, infinite or negative distances are rejected without marking completion, so
            // another handler can still answer. Zero is accepted.
            if (completed || !Double.isFinite(distanceMeters) || distanceMeters < 0.0) {
                return false;
            }
            completed = true;
            WeaponHudService.emit(source, new SeatOpticsRangeResultEvent(
                    distanceMeters,
                    maximum
            ));
            return true;
        }
    }
}
