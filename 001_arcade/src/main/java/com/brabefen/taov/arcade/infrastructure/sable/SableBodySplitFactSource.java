/*
 * Turns a Sable sub-level split into a BodySplitFact and publishes it through the arcade host for
 * the same server, if one is found. Child ids are filtered and deduplicated before the fact is
 * built. When no usable child remains, nothing is published.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.BodySplitFact;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class SableBodySplitFactSource {
    private SableBodySplitFactSource() {
    }

    public static void publishSplit(ServerSubLevel sourceSubLevel, Collection<ServerSubLevel> newSubLevels) {
        if (sourceSubLevel == null || newSubLevels == null || newSubLevels.isEmpty()) {
            return;
        }
        // Null or already removed new sub-levels are dropped before their ids are taken.
        List<UUID> newBodyIds = newSubLevels.stream()
                .filter(subLevel -> subLevel != null && !subLevel.isRemoved())
                .map(SubLevel::getUniqueId)
                .toList();
        fact(sourceSubLevel.getUniqueId(), newBodyIds).ifPresent(fact ->
                ArcadeServerHosts.find(sourceSubLevel.getLevel().getServer()).ifPresent(host -> host.publish(fact)));
    }

    /**
     * Package-private so the filtering can run on plain ids. Example: source A with new ids [B, A,
     * B, null, C] gives children [B, C] in that order, while [A] or [null] gives an empty result.
     */
    static Optional<BodySplitFact> fact(UUID sourceBodyId, Collection<UUID> newBodyIds) {
        if (sourceBodyId == null || newBodyIds == null || newBodyIds.isEmpty()) {
            return Optional.empty();
        }
        LinkedHashSet<UUID> children = new LinkedHashSet<>();
        for (UUID newBodyId : newBodyIds) {
            if (newBodyId != null && !sourceBodyId.equals(newBodyId)) {
                children.add(newBodyId);
            }
        }
        if (children.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new BodySplitFact(sourceBodyId, List.copyOf(children)));
    }
}
