/*
 * Gathers target candidates from every registered provider, asking them in registration order.
 * Null collections are skipped. Of each provider's output, only non-null candidates in the query's
 * dimension that have not expired are kept, and the result is an unmodifiable list.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

public final class FireControlTargetProviders {

    private static final CopyOnWriteArrayList<TargetCandidateProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private FireControlTargetProviders() {
    }

    public static void register(@NotNull TargetCandidateProvider provider) {
        // A provider equal to one already registered is ignored. There is no priority here, so the
        // order is the registration order.
        PROVIDERS.addIfAbsent(provider);
    }

    public static @NotNull List<FireControlTargetCandidate> discover(
            @NotNull TargetCandidateProvider.Query query
    ) {
        List<FireControlTargetCandidate> result = new ArrayList<>();
        for (TargetCandidateProvider provider : PROVIDERS) {
            Collection<FireControlTargetCandidate> candidates = provider.discover(query);
            if (candidates == null) {
                continue;
            }
            result.addAll(candidates.stream()
                    .filter(candidate -> candidate != null
                            && candidate.dimension().equals(query.dimension())
                            && candidate.expiresAtTick() >= query.gameTick())
                    .toList());
        }
        return List.copyOf(result);
    }
}
