/*
 * Maps a target reference to a physics body id through a registry of resolvers kept in descending
 * priority order. Registering a resolver adds it once and re-sorts the registry. resolve builds
 * one query and hands it to the first resolver whose supports accepts the reference, then drops
 * any ground body id from that resolver's answer. A built-in resolver with the lowest possible
 * priority handles body-local and entity references. Any resolver registered later with a higher
 * priority is asked before it.
 */
package com.brabefen.taov.core.firecontrol;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;

public final class FireControlTargetBodyResolvers {

    /**
     * Shared copy-on-write registry, so a loop in resolve walks a snapshot even if register runs
     * meanwhile.
     */
    private static final CopyOnWriteArrayList<TargetBodyResolver> RESOLVERS = new CopyOnWriteArrayList<>();

    static {
        // The built-in resolver is registered first, so under the stable sort it stays ahead of
        // any later resolver that also uses Integer.MIN_VALUE.
        register(new BuiltinResolver());
    }

    private FireControlTargetBodyResolvers() {
    }

    public static void register(@NotNull TargetBodyResolver resolver) {
        // addIfAbsent compares by equals, so registering an equal resolver again changes nothing
        // and skips the sort. The reversed comparator puts the highest priority first, for example
        // 5 before Integer.MIN_VALUE.
        if (RESOLVERS.addIfAbsent(resolver)) {
            RESOLVERS.sort(Comparator.comparingInt(TargetBodyResolver::priority).reversed());
        }
    }

    public static @NotNull Optional<BodyId> resolve(
            @NotNull ServerLevel level,
            @NotNull TargetReference reference,
            long gameTick
    ) {
        TargetBodyResolver.Query query = new TargetBodyResolver.Query(
                level,
                reference,
                gameTick
        );
        // Only the first supporting resolver is consulted. If it returns empty, lower-priority
        // resolvers are not tried.
        for (TargetBodyResolver resolver : RESOLVERS) {
            if (resolver.supports(reference)) {
                // The ground filter also applies to custom resolvers, so no resolver can hand a
                // ground body to callers.
                return resolver.resolve(query).filter(bodyId -> !bodyId.isGround());
            }
        }
        return Optional.empty();
    }

    public static @NotNull List<TargetBodyResolver> resolvers() {
        // Returns an unmodifiable copy, so callers can inspect the order but cannot change the
        // registry.
        return List.copyOf(RESOLVERS);
    }

    private static final class BuiltinResolver implements TargetBodyResolver {
        @Override
        public int priority() {
            return Integer.MIN_VALUE;
        }

        @Override
        public boolean supports(@NotNull TargetReference reference) {
            return reference instanceof TargetReference.BodyLocal
                    || reference instanceof TargetReference.Entity;
        }

        @Override
        public @NotNull Optional<BodyId> resolve(@NotNull Query query) {
            if (query.reference() instanceof TargetReference.BodyLocal bodyLocal) {
                // A reference from another dimension yields empty instead of a body id built
                // against the wrong level.
                if (!query.level().dimension().location().equals(bodyLocal.dimension())) {
                    return Optional.empty();
                }
                BodyId bodyId = new BodyId(query.level().dimension(), bodyLocal.bodyId());
                // The id is returned only when the physics layer reports a non-empty body view for
                // it.
                return SynaxisPhysics.body(bodyId).filter(view -> !view.isEmpty()).map(ignored -> bodyId);
            }
            // Only entity references reach this point, because supports admits just the body-local
            // and entity kinds.
            TargetReference.Entity entityReference = (TargetReference.Entity) query.reference();
            if (!query.level().dimension().location().equals(entityReference.dimension())) {
                return Optional.empty();
            }
            Entity entity = query.level().getEntity(entityReference.entityId());
            if (entity == null || entity.isRemoved()) {
                return Optional.empty();
            }
            // Resolves the body under the entity's block position. Ground is excluded here and
            // again in resolve.
            return SynaxisPhysics.bodyAt(query.level(), entity.blockPosition()).filter(bodyId -> !bodyId.isGround());
        }
    }
}
