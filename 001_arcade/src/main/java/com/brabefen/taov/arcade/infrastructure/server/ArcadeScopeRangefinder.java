/*
 * Answers scope distance requests from players while an arcade match is running. register adds
 * handle to the shared handler list once. handle passes unless a server host, an active match and
 * an actor owning the scope body all exist, and the body under the seat belongs to that same
 * actor. It then casts a world-and-body ray out to 1000 blocks. Only for actors carrying the
 * body-only tag does it cast a second, body-only ray out to 10000 blocks. A hit yields a measured
 * distance, plus a spotted fact published to the host when a body was struck; any other outcome
 * reports the display maximum.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastSamplingMethod;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.fact.BodySpottedFact;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceHandler;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceHandlers;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceRequest;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceResponder;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class ArcadeScopeRangefinder {
    /**
     * Reach of the first ray, which stops at terrain or at any body not owned by the source actor.
     */
    private static final double NORMAL_MAX_DISTANCE = 1000.0;
    /**
     * Reach of the second ray, which only considers bodies and is cast only for actors tagged for
     * body-only ranging.
     */
    private static final double BODY_ONLY_MAX_DISTANCE = 10_000.0;
    /**
     * Sent through responder.maximum whenever handle resolves without a hit; it is larger than
     * both ray reaches.
     */
    private static final double DISPLAY_MAX_DISTANCE = 16_000.0;
    /**
     * Upper bound on sampling steps, passed to both rays.
     */
    private static final int MAX_STEPS = 8_000;

    /**
     * Read and set only inside the synchronized register, so concurrent first calls still add the
     * handler once.
     */
    private static boolean registered;

    private ArcadeScopeRangefinder() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Registers handle under this mod's id with priority 100; handle returns PASS for requests
        // it does not own, leaving them to other handlers.
        PlayerFindDistanceHandlers.register(
                TaovArcade.id("scope/arcade_rangefinder"),
                100,
                ArcadeScopeRangefinder::handle
        );
    }

    private static PlayerFindDistanceHandler.@NotNull Result handle(
            @NotNull PlayerFindDistanceRequest request,
            @NotNull PlayerFindDistanceResponder responder
    ) {
        // Each early PASS below leaves the request unresolved, so a server with no host or no
        // active match never measures here.
        ArcadeServerHost host = ArcadeServerHosts.find(request.player().getServer()).orElse(null);
        if (host == null) {
            return PlayerFindDistanceHandler.Result.PASS;
        }
        MatchRuntime<?> match = host.runtime().activeMatch().orElse(null);
        if (match == null) {
            return PlayerFindDistanceHandler.Result.PASS;
        }
        // The scope body from the request's optics must map to an actor in the active match,
        // otherwise the request is not arcade-owned.
        ActorState sourceActor = match.state().actors().actorByBodyId(request.optics().scopeBodyId()).orElse(null);
        if (sourceActor == null) {
            return PlayerFindDistanceHandler.Result.PASS;
        }

        // Resolves the physics body at the seat block and maps it to its actor; the request is
        // handled only when that actor is the same one that owns the scope, so ground seats or
        // seats on another actor's body pass.
        var bodyAtSeat = SynaxisPhysics.bodyAt(request.player().serverLevel(), request.seat().pos())
                .flatMap(bodyId -> match.state().actors().actorByBodyId(bodyId.id()));
        if (bodyAtSeat.isEmpty() || !bodyAtSeat.orElseThrow().actorId().equals(sourceActor.actorId())) {
            return PlayerFindDistanceHandler.Result.PASS;
        }

        // Both rays ignore every body of the source actor, so the actor's own vehicle never stops
        // a ray.
        Set<UUID> ownBodies = sourceActor.bodiesById().keySet();
        ShaolibBlockHitResult normal = raycast(request, NORMAL_MAX_DISTANCE, RaycastTargetMode.WORLD_AND_BODY, ownBodies);
        if (normal.shaolibType() == ShaolibHitResultType.HIT) {
            resolveHit(host, request, responder, normal, NORMAL_MAX_DISTANCE);
            return PlayerFindDistanceHandler.Result.RESOLVED;
        }

        // Without the body-only tag, a miss of the first ray ends here at the display maximum and
        // no second ray is cast.
        if (!sourceActor.hasTag(ArcadeMatchTags.BODY_ONLY_RANGEFINDER)) {
            responder.maximum(DISPLAY_MAX_DISTANCE);
            return PlayerFindDistanceHandler.Result.RESOLVED;
        }
        ShaolibBlockHitResult bodyOnly = raycast(request, BODY_ONLY_MAX_DISTANCE, RaycastTargetMode.BODY_ONLY, ownBodies);
        if (bodyOnly.shaolibType() == ShaolibHitResultType.HIT) {
            resolveHit(host, request, responder, bodyOnly, BODY_ONLY_MAX_DISTANCE);
            return PlayerFindDistanceHandler.Result.RESOLVED;
        }
        responder.maximum(DISPLAY_MAX_DISTANCE);
        return PlayerFindDistanceHandler.Result.RESOLVED;
    }

    /**
     * The end point is origin plus direction times maximum, so the reach is maximum times the
     * direction's length; a unit direction with maximum 1000 ends 1000 blocks out.
     */
    private static ShaolibBlockHitResult raycast(
            PlayerFindDistanceRequest request,
            double maximum,
            RaycastTargetMode mode,
            Set<UUID> ignoredBodies
    ) {
        Vec3 end = request.origin().add(request.direction().scale(maximum));
        RaycastOptions options = RaycastOptions.builder()
                .targetMode(mode)
                .bodyResolver(SableBodyResolver.INSTANCE)
                .blockSource(RaycastBlockSources.liveOrCache())
                .samplingMethod(RaycastSamplingMethod.SPARSE_STEP)
                .sparseStep(2D)
                .maxSteps(MAX_STEPS)
                .includeFluids(false)
                .ignoreBodies(ignoredBodies)
                .build();
        return ShaolibRaycasts.raycast(request.player().serverLevel(), request.origin(), end, options);
    }

    private static void resolveHit(
            ArcadeServerHost host,
            PlayerFindDistanceRequest request,
            PlayerFindDistanceResponder responder,
            ShaolibBlockHitResult result,
            double clampToMaximum
    ) {
        // Measured from the request origin to the hit and clamped to the ray's reach; a hit 1000.4
        // blocks away on the first ray reports 1000.
        double distance = Math.min(clampToMaximum, request.origin().distanceTo(result.worldLocation()));
        responder.measured(distance);
        // Only body hits publish a spotted fact, tagged with the player's id and the hit location
        // in this dimension; terrain hits only report the distance.
        result.bodyId().ifPresent(bodyId -> {
            var level = request.player().serverLevel();
            Vec3 location = result.worldLocation();
            host.publish(new BodySpottedFact(
                    request.player().getUUID(),
                    bodyId,
                    new WorldPose(
                            level.dimension().location().toString(),
                            location.x,
                            location.y,
                            location.z
                    )
            ));
        });
    }
}
