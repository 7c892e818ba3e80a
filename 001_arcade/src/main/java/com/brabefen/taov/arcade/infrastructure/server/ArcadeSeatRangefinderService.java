/*
 * Answers a client's seat rangefinder request with a single hit or miss payload, for every request
 * where both player and payload are non-null. It reads what the seat may measure from the seat
 * marker's ballistics settings, found through the body's active mount points. It also checks that
 * the player rides an entity standing at the seat position on a real, non-empty body; failing
 * either check, or sending a near-zero direction, yields a miss. The rays start 10 blocks out
 * along the normalized direction. A world-and-body ray to 1000 blocks runs if the marker allows
 * ranging, then a body-only ray to 10000 blocks if the marker allows that. A hit sends the clamped
 * distance and publishes a spotted fact when a body was struck.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatMarkerBlockEntity;
import com.brabefen.taov.arcade.content.mount.SeatBallisticsSettings;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatRangefinderResultPayload;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundSeatRangefinderRequestPayload;
import com.brabefen.taov.arcade.runtime.fact.BodySpottedFact;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ArcadeSeatRangefinderService {
    /**
     * Reach of the world-and-body ray, measured from the origin rather than from the offset start.
     */
    private static final double NORMAL_MAX_DISTANCE = 1_000.0D;
    /**
     * Reach of the body-only ray, also measured from the origin.
     */
    private static final double BODY_ONLY_MAX_DISTANCE = 10_000.0D;
    /**
     * Rays begin this far along the direction from the origin, so anything within the first 10
     * blocks cannot be hit.
     */
    private static final double START_OFFSET = 10.0D;
    /**
     * Squared-length floor for the client direction; a direction of length 1e-5 has squared length
     * 1e-10, below this, and gets a miss instead of being normalized.
     */
    private static final double MIN_DIRECTION_LENGTH_SQ = 1.0E-9D;

    private ArcadeSeatRangefinderService() {
    }

    public static void handle(ServerPlayer player, ServerboundSeatRangefinderRequestPayload payload) {
        // Null input gets no reply at all, unlike every other rejection, which sends a miss.
        if (player == null || payload == null) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Permissions come from the server-side marker, so a client cannot widen what the seat may
        // measure.
        Optional<SeatBallisticsSettings> granted = markerBallistics(level, payload);
        // Both a matching marker and a valid seat binding are needed before any ray is cast.
        if (granted.isEmpty() || !validSeatBinding(level, player, payload)) {
            sendMiss(level, player, payload);
            return;
        }

        Vec3 origin = payload.origin();
        Vec3 direction = payload.direction();
        if (direction.lengthSqr() < MIN_DIRECTION_LENGTH_SQ) {
            sendMiss(level, player, payload);
            return;
        }

        // After normalizing, the 1000 and 10000 reaches are in blocks whatever length the client
        // sent.
        direction = direction.normalize();
        Vec3 start = origin.add(direction.scale(START_OFFSET));
        // When normal ranging is off, control falls through to the body-only check without casting
        // this ray.
        if (granted.get().rangefinderAllowed()) {
            Vec3 end = origin.add(direction.scale(NORMAL_MAX_DISTANCE));
            ShaolibBlockHitResult result = raycast(level, start, end, payload, RaycastTargetMode.WORLD_AND_BODY);
            if (result.shaolibType() == ShaolibHitResultType.HIT) {
                sendHit(level, player, payload, origin, result, NORMAL_MAX_DISTANCE);
                return;
            }
        }

        // Reached after a miss of the first ray or when normal ranging is not allowed; a marker
        // allowing neither goes straight to the miss.
        if (granted.get().bodyOnlyRangefinderAllowed()) {
            Vec3 end = origin.add(direction.scale(BODY_ONLY_MAX_DISTANCE));
            ShaolibBlockHitResult result = raycast(level, start, end, payload, RaycastTargetMode.BODY_ONLY);
            if (result.shaolibType() == ShaolibHitResultType.HIT) {
                sendHit(level, player, payload, origin, result, BODY_ONLY_MAX_DISTANCE);
                return;
            }
        }

        sendMiss(level, player, payload);
    }

    /**
     * What the seat may measure comes from its marker's settings, found through the mount point
     * the marker publishes for the seat, not from the flags the client sends.
     */
    private static Optional<SeatBallisticsSettings> markerBallistics(
            ServerLevel level,
            ServerboundSeatRangefinderRequestPayload payload
    ) {
        // A mount point must match both the payload's mount id and its seat target position; the
        // first match's block entity must be a seat marker, otherwise the result is empty.
        return ArcadeBodyRuntimeAttachmentService.activeMountPoints(level, new BodyId(level.dimension(), payload.bodyId()))
                .stream()
                .filter(lease -> lease.mountId().value().equals(payload.mountId())
                        && lease.targetPos().equals(payload.seatTargetPos()))
                .findFirst()
                .map(lease -> level.getBlockEntity(lease.markerPos()))
                .filter(ArcadeSeatMarkerBlockEntity.class::isInstance)
                .map(marker -> ((ArcadeSeatMarkerBlockEntity) marker).ballisticsSettings());
    }

    /**
     * Only the seat's own body is ignored; all other raycast options are left at the builder's
     * defaults.
     */
    private static ShaolibBlockHitResult raycast(
            ServerLevel level,
            Vec3 start,
            Vec3 end,
            ServerboundSeatRangefinderRequestPayload payload,
            RaycastTargetMode targetMode
    ) {
        return ShaolibRaycasts.raycast(
                level,
                start,
                end,
                RaycastOptions.builder()
                        .targetMode(targetMode)
                        .bodyResolver(SableBodyResolver.INSTANCE)
                        .ignoreBody(payload.bodyId())
                        .build()
        );
    }

    private static void sendHit(
            ServerLevel level,
            ServerPlayer player,
            ServerboundSeatRangefinderRequestPayload payload,
            Vec3 origin,
            ShaolibBlockHitResult result,
            double maxDistance
    ) {
        if (result.shaolibType() != ShaolibHitResultType.HIT) {
            return;
        }
        // Distance is taken from the origin, not the offset start, so a hit 50 blocks past the
        // start reports 60; it is clamped to the ray's reach.
        double distance = Math.min(maxDistance, origin.distanceTo(result.getLocation()));
        // The spotted fact is published before the hit payload is sent.
        publishSpottedBody(level, player, result);
        PacketDistributor.sendToPlayer(
                player,
                ClientboundSeatRangefinderResultPayload.hit(
                        levelId(level),
                        payload.bodyId(),
                        payload.mountId(),
                        distance
                )
        );
    }

    private static boolean validSeatBinding(
            ServerLevel level,
            ServerPlayer player,
            ServerboundSeatRangefinderRequestPayload payload
    ) {
        Entity vehicle = player.getVehicle();
        // The player must ride something whose block position equals the seat target position
        // exactly; riding nothing fails at once.
        if (vehicle == null || !vehicle.blockPosition().equals(payload.seatTargetPos())) {
            return false;
        }
        BodyId bodyId = new BodyId(level.dimension(), payload.bodyId());
        // Rejects the ground body, an unknown body id and a body that reports itself empty.
        return !bodyId.isGround() && SynaxisPhysics.body(bodyId)
                .filter(body -> !body.isEmpty())
                .isPresent();
    }

    private static void publishSpottedBody(ServerLevel level, ServerPlayer player, ShaolibBlockHitResult result) {
        // Terrain hits carry no body id, so no fact is published for them.
        if (result.bodyId().isEmpty()) {
            return;
        }
        Vec3 location = result.getLocation();
        // With no host running for this server, the fact is dropped.
        ArcadeServerHosts.find(level.getServer())
                .ifPresent(host -> host.publish(new BodySpottedFact(
                        player.getUUID(),
                        result.bodyId().orElseThrow(),
                        new WorldPose(levelId(level), location.x, location.y, location.z)
                )));
    }

    private static void sendMiss(
            ServerLevel level,
            ServerPlayer player,
            ServerboundSeatRangefinderRequestPayload payload
    ) {
        PacketDistributor.sendToPlayer(
                player,
                ClientboundSeatRangefinderResultPayload.miss(
                        levelId(level),
                        payload.bodyId(),
                        payload.mountId()
                )
        );
    }

    /**
     * Dimension key in its namespaced string form, used in both payloads and in the spotted fact's
     * pose.
     */
    private static String levelId(ServerLevel level) {
        return level.dimension().location().toString();
    }
}
