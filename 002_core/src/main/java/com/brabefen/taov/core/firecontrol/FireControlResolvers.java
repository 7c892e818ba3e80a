/*
 * Keeps process-wide lists of registered resolvers and merges their answers. Body labels are
 * unioned across every resolver. Relations are combined with ally first, then hostile, then
 * neutral. The lists are copy-on-write, so each query iterates a snapshot and a registration made
 * during a query does not disturb it.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public final class FireControlResolvers {

    private static final CopyOnWriteArrayList<BodyTargetLabelResolver> BODY_LABEL_RESOLVERS =
        new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<TargetRelationResolver> RELATION_RESOLVERS =
        new CopyOnWriteArrayList<>();

    private FireControlResolvers() {
    }

    public static void registerBodyLabels(@NotNull BodyTargetLabelResolver resolver) {
        // addIfAbsent compares with equals, so registering the same resolver twice has no effect.
        BODY_LABEL_RESOLVERS.addIfAbsent(resolver);
    }

    public static void registerRelation(@NotNull TargetRelationResolver resolver) {
        RELATION_RESOLVERS.addIfAbsent(resolver);
    }

    public static @NotNull Set<TargetLabel> bodyLabels(
        @NotNull ServerLevel level,
        @NotNull UUID bodyId,
        long gameTick
    ) {
        Set<TargetLabel> labels = new LinkedHashSet<>();
        for (BodyTargetLabelResolver resolver : BODY_LABEL_RESOLVERS)
            labels.addAll(resolver.resolve(level, bodyId, gameTick));
        // Labels returned by several resolvers collapse to one in the set, and the returned copy
        // is unmodifiable.
        return Set.copyOf(labels);
    }

    public static @NotNull Optional<TargetRelation> relation(
        @NotNull TargetRelationResolver.Query query
    ) {
        boolean hostile = false;
        boolean neutral = false;
        for (TargetRelationResolver resolver : RELATION_RESOLVERS) {
            Optional<TargetRelation> result = resolver.resolve(query);
            if (result.isEmpty()) continue;
            // An ally verdict from any resolver wins outright and skips the remaining resolvers.
            if (result.get() == TargetRelation.ALLY) return Optional.of(TargetRelation.ALLY);
            hostile |= result.get() == TargetRelation.HOSTILE;
            neutral |= result.get() == TargetRelation.NEUTRAL;
        }
        // Hostile beats neutral; empty means no resolver gave a verdict.
        return hostile ? Optional.of(TargetRelation.HOSTILE)
            : neutral ? Optional.of(TargetRelation.NEUTRAL) : Optional.empty();
    }
}
