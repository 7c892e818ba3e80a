/*
 * Delivers one warning to every active warning sink on the bodies of the target's cluster and
 * counts how many accept it.
 */
package com.brabefen.taov.core.targetingactivity;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.core.physics.cluster.BodyClusterSnapshot;
import com.brabefen.taov.core.physics.cluster.ServerBodyClusterCache;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public final class BodyActivityWarnings {
    private BodyActivityWarnings() {
    }

    public static int notifyCluster(
            @NotNull ServerLevel level,
            @NotNull BodyId targetBodyId,
            @NotNull BodyActivityWarning warning
    ) {
        // Uses the cached cluster that contains the target. When none is cached, only the target
        // body itself is searched.
        Set<BodyId> bodies = ServerBodyClusterCache.clusterOf(level, targetBodyId)
                .map(BodyClusterSnapshot.ClusterView::bodies)
                .orElseGet(() -> Set.of(targetBodyId));
        // This set compares by identity, so a sink found on several bodies of the cluster is
        // offered the warning once.
        Set<BodyActivityWarningSink> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        int accepted = 0;
        // All sinks receive the same game tick, which is read once before the loop.
        long gameTick = level.getGameTime();
        for (BodyId body : bodies) {
            for (BodyActivityWarningSink sink : BodyBlockNetworkService.activeObjects(
                    level,
                    body,
                    BodyActivityWarningSink.class
            )) {
                if (visited.add(sink) && sink.notifyWarning(warning, gameTick)) {
                    accepted++;
                }
            }
        }
        // The count of distinct sinks that returned true. It is 0 when no sink exists or all of
        // them declined.
        return accepted;
    }
}
