/*
 * Answers distance-finding requests for scope block entities on the server. It registers a handler
 * that casts a sparse ray from the request origin along the request direction. The ray skips the
 * scope's own body and any body under the seat. The handler reports the measured hit distance, or
 * MAXIMUM_DISTANCE when nothing is hit.
 */
package com.brabefen.taov.weapons.content.scope;

import com.brabefen.shaolib.api.raycast.RaycastBlockSources;
import com.brabefen.shaolib.api.raycast.RaycastOptions;
import com.brabefen.shaolib.api.raycast.RaycastSamplingMethod;
import com.brabefen.shaolib.api.raycast.RaycastTargetMode;
import com.brabefen.shaolib.api.raycast.ShaolibBlockHitResult;
import com.brabefen.shaolib.api.raycast.ShaolibHitResultType;
import com.brabefen.shaolib.api.raycast.ShaolibRaycasts;
import com.brabefen.shaolib.compat.sable.SableBodyResolver;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceHandler;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceHandlers;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceRequest;
import com.brabefen.taov.core.seatoptics.range.PlayerFindDistanceResponder;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

public final class ScopeRangefinder {
    public static final double MAXIMUM_DISTANCE = 16000.0D;
    /**
     * With the 2.0 sparse step used below, 8000 steps span 8000 × 2.0 = 16000 blocks, which
     * matches MAXIMUM_DISTANCE.
     */
    private static final int MAX_STEPS = 8000;
    private static boolean registered;

    private ScopeRangefinder() {
    }

    /**
     * The synchronized flag check means repeated calls register the handler only once.
     */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        PlayerFindDistanceHandlers.register(
            TaovWeapons.id("scope/default_rangefinder"),
            -100,
            ScopeRangefinder::handle
        );
    }

    private static PlayerFindDistanceHandler.@NotNull Result handle(
        @NotNull PlayerFindDistanceRequest request,
        @NotNull PlayerFindDistanceResponder responder
    ) {
        // Requests from other scope types get PASS, leaving them to other handlers.
        if (!(request.scope() instanceof ScopeBlockEntity)) {
            return PlayerFindDistanceHandler.Result.PASS;
        }
        // Excluding the scope's body and the body the seat stands on keeps the ray from hitting
        // its own platform right away.
        Set<UUID> ignoredBodies = new LinkedHashSet<>();
        ignoredBodies.add(request.optics().scopeBodyId());
        SynaxisPhysics.bodyAt(request.player().serverLevel(), request.seat().pos())
            .ifPresent(bodyId -> ignoredBodies.add(bodyId.id()));
        RaycastOptions options = RaycastOptions.builder()
            .targetMode(RaycastTargetMode.WORLD_AND_BODY)
            .bodyResolver(SableBodyResolver.INSTANCE)
            .blockSource(RaycastBlockSources.liveOrCache())
            .samplingMethod(RaycastSamplingMethod.SPARSE_STEP)
            .sparseStep(2.0D)
            .maxSteps(MAX_STEPS)
            .includeFluids(false)
            .ignoreBodies(ignoredBodies)
            .build();
        // The ray ends at origin + direction × 16000.
        Vec3 end = request.origin().add(request.direction().scale(MAXIMUM_DISTANCE));
        ShaolibBlockHitResult hit = ShaolibRaycasts.raycast(request.player().serverLevel(), request.origin(), end, options);
        // A miss reports the maximum. A hit reports the straight-line distance to the hit point,
        // capped at 16000.
        if (hit.shaolibType() != ShaolibHitResultType.HIT) {
            responder.maximum(MAXIMUM_DISTANCE);
        } else {
            responder.measured(Math.min(MAXIMUM_DISTANCE, request.origin().distanceTo(hit.worldLocation())));
        }
        // Both branches have answered the responder, so the request is always marked resolved.
        return PlayerFindDistanceHandler.Result.RESOLVED;
    }
}
