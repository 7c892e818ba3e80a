/*
 * Reports the outcome of a spawn: whether it succeeded, the anchor body, the bodies that belong to
 * the actor and the bodies actually produced. A successful result must carry an anchor. A failed
 * one may still list produced bodies so that callers can clean them up.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record ActorSpawnResult(
        boolean successful,
        Optional<UUID> anchorBodyId,
        List<UUID> bodyIds,
        List<UUID> producedBodyIds,
        String message
) {
    /**
     * Normalises nulls and removes duplicate ids before checking the invariant that success
     * implies an anchor.
     */
    public ActorSpawnResult {
        anchorBodyId = anchorBodyId == null ? Optional.empty() : anchorBodyId;
        bodyIds = copyBodyIds(bodyIds);
        producedBodyIds = copyBodyIds(producedBodyIds);
        message = message == null ? "" : message;
        if (successful && anchorBodyId.isEmpty()) {
            throw new IllegalArgumentException("successful spawn must include anchorBodyId");
        }
    }

    /**
     * Puts the anchor first and then adds the other ids, skipping any already present. For
     * example, success(A, [B, A]) gives bodyIds [A, B]. Both body lists get the same contents.
     */
    public static ActorSpawnResult success(UUID anchorBodyId, List<UUID> bodyIds) {
        LinkedHashSet<UUID> allBodies = new LinkedHashSet<>();
        allBodies.add(Objects.requireNonNull(anchorBodyId, "anchorBodyId"));
        if (bodyIds != null) {
            bodyIds.forEach(bodyId -> allBodies.add(Objects.requireNonNull(bodyId, "bodyId")));
        }
        return new ActorSpawnResult(true, Optional.of(anchorBodyId), List.copyOf(allBodies), List.copyOf(allBodies), "");
    }

    /**
     * A failure has no anchor and no owned bodies. It keeps any bodies that were produced, and a
     * null message becomes an empty string.
     */
    public static ActorSpawnResult failure(List<UUID> producedBodyIds, String message) {
        return new ActorSpawnResult(false, Optional.empty(), List.of(), producedBodyIds, message);
    }

    /**
     * Keeps the first occurrence of each id in its original order and throws NullPointerException
     * on a null element. Null or empty input gives an empty list.
     */
    private static List<UUID> copyBodyIds(List<UUID> bodyIds) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<UUID> copy = new LinkedHashSet<>();
        bodyIds.forEach(bodyId -> copy.add(Objects.requireNonNull(bodyId, "bodyId")));
        return List.copyOf(copy);
    }
}
