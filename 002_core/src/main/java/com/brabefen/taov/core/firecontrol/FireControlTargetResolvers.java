/*
 * Samples the current position and velocity of a target reference as a TargetSampleResult, through
 * a registry sorted by descending priority. sample hands the query to the first resolver whose
 * supports accepts the reference. If no resolver accepts it, the result is unavailable, with a
 * reason that names the reference kind. A built-in resolver with the lowest priority handles
 * kinematic, body-local and entity references. Its velocities are in blocks per tick, and each
 * live body or entity sample expires two ticks after the tick it was taken.
 */
package com.brabefen.taov.core.firecontrol;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsSpatialQueries;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class FireControlTargetResolvers {

    /**
     * Shared copy-on-write registry. sample iterates a snapshot while register may add resolvers.
     */
    private static final CopyOnWriteArrayList<TargetReferenceResolver> RESOLVERS = new CopyOnWriteArrayList<>();

    static {
        register(new BuiltinResolver());
    }

    private FireControlTargetResolvers() {
    }

    public static void register(@NotNull TargetReferenceResolver resolver) {
        if (RESOLVERS.addIfAbsent(resolver)) {
            // Duplicates by equals are ignored. Otherwise the registry is re-sorted so the highest
            // priority is asked first, and the stable sort keeps ties in registration order.
            RESOLVERS.sort(Comparator.comparingInt(TargetReferenceResolver::priority).reversed());
        }
    }

    public static @NotNull TargetSampleResult sample(
            @NotNull ServerLevel level,
            @NotNull TargetReference reference,
            long gameTick,
            long fallbackExpiresAtTick
    ) {
        TargetReferenceResolver.Query query = new TargetReferenceResolver.Query(
                level,
                reference,
                gameTick,
                fallbackExpiresAtTick
        );
        // Only the first supporting resolver answers, even when its result is missing or
        // unavailable.
        for (TargetReferenceResolver resolver : RESOLVERS) {
            if (resolver.supports(reference)) {
                return resolver.sample(query);
            }
        }
        // For example, a reference whose kind is "foo" produces the reason
        // "unsupported_reference:foo".
        return TargetSampleResult.unavailable("unsupported_reference:" + reference.kind());
    }

    public static @NotNull List<TargetReferenceResolver> resolvers() {
        return List.copyOf(RESOLVERS);
    }

    /**
     * Fallback resolver that covers all three built-in reference kinds.
     */
    private static final class BuiltinResolver implements TargetReferenceResolver {
        @Override
        public int priority() {
            return Integer.MIN_VALUE;
        }

        @Override
        public boolean supports(@NotNull TargetReference reference) {
            return reference instanceof TargetReference.Kinematic
                    || reference instanceof TargetReference.Entity
                    || reference instanceof TargetReference.BodyLocal;
        }

        @Override
        public @NotNull TargetSampleResult sample(@NotNull Query query) {
            if (query.reference() instanceof TargetReference.Kinematic kinematic) {
                // The fallback expiry acts as a time-to-live. With a fallback of 100, tick 100 is
                // still sampled and tick 101 reports kinematic_ttl_expired.
                if (query.gameTick() > query.fallbackExpiresAtTick()) {
                    return TargetSampleResult.missing("kinematic_ttl_expired");
                }
                // The stored state is returned unchanged, and the observation expires at the
                // fallback tick because it never refreshes.
                return TargetSampleResult.sampled(new TargetObservation(
                        query.gameTick(),
                        kinematic.position(),
                        kinematic.velocity(),
                        query.fallbackExpiresAtTick()
                ));
            }
            if (query.reference() instanceof TargetReference.BodyLocal bodyLocal) {
                // The reference's dimension must match the level being queried. A mismatch is
                // reported as missing, while a failed physics lookup is reported as unavailable.
                if (!query.level().dimension().location().equals(bodyLocal.dimension())) {
                    return TargetSampleResult.missing("body_wrong_dimension");
                }
                // The body id is built from the level's own dimension key combined with the
                // referenced body UUID.
                BodyId bodyId = new BodyId(query.level().dimension(), bodyLocal.bodyId());
                PhysicsSpatialQueries spatialQueries = SynaxisPhysics.spatialQueries();
                // Converts the body-local offset to a world point. An empty optional or a
                // non-finite result ends the sample as unavailable.
                Vector3d position = spatialQueries
                        .localToWorld(query.level(), bodyId, bodyLocal.localOffset(), new Vector3d())
                        .orElse(null);
                if (position == null || !finite(position)) {
                    return TargetSampleResult.unavailable("body_position_unavailable");
                }
                // Velocity is taken at the world point just computed, not at the body's origin.
                Vector3d velocityPerSecond = spatialQueries
                        .velocityAt(query.level(), bodyId, position, new Vector3d())
                        .orElse(null);
                if (velocityPerSecond == null || !finite(velocityPerSecond)) {
                    return TargetSampleResult.unavailable("body_velocity_unavailable");
                }
                // Convert blocks per second into blocks per tick (20 ticks per second).
                return TargetSampleResult.sampled(new TargetObservation(
                        query.gameTick(),
                        position,
                        velocityPerSecond.div(20.0),
                        query.gameTick() + 2L
                ));
            }
            // Only entity references remain here, because supports admits just these three kinds.
            TargetReference.Entity entityReference = (TargetReference.Entity) query.reference();
            if (!query.level().dimension().location().equals(entityReference.dimension())) {
                return TargetSampleResult.missing("entity_wrong_dimension");
            }
            Entity entity = findEntity(query.level(), entityReference.entityId());
            // An entity that cannot be found is reported as missing, while one that is found but
            // removed is reported as removed.
            if (entity == null) {
                return TargetSampleResult.missing("entity_missing");
            }
            if (entity.isRemoved()) {
                return TargetSampleResult.removed("entity_removed");
            }
            // Position is the entity's x, y and z. Velocity is its delta movement, which Minecraft
            // keeps per tick, so no conversion is needed.
            return TargetSampleResult.sampled(new TargetObservation(
                    query.gameTick(),
                    new Vector3d(entity.getX(), entity.getY(), entity.getZ()),
                    new Vector3d(entity.getDeltaMovement().x, entity.getDeltaMovement().y, entity.getDeltaMovement().z),
                    query.gameTick() + 2L
            ));
        }

        /**
         * Looks up the entity by UUID in the given level only.
         */
        private static Entity findEntity(ServerLevel level, UUID id) {
            return level.getEntity(id);
        }

        /**
         * Rejects a vector with any NaN or infinite component returned by the physics queries.
         */
        private static boolean finite(Vector3d vector) {
            return Double.isFinite(vector.x) && Double.isFinite(vector.y) && Double.isFinite(vector.z);
        }
    }
}
