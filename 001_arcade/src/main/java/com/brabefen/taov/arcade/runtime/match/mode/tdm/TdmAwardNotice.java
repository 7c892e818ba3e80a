/*
 * Records one score award, with its kind, a score delta and optional actor, body, player and
 * contribution figures, all normalized in the compact constructor.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.ActorId;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record TdmAwardNotice(
    TdmAwardNoticeKind kind,
    double scoreDelta,
    Optional<ActorId> actorId,
    Optional<UUID> bodyId,
    Optional<UUID> subjectPlayerId,
    Optional<Double> contributionRatio,
    Optional<Double> contributionDamage
) {
    public TdmAwardNotice {
        Objects.requireNonNull(kind, "kind");
        // NaN or infinite deltas become 0.0; null Optionals below become empty.
        scoreDelta = Double.isFinite(scoreDelta) ? scoreDelta : 0.0D;
        actorId = actorId == null ? Optional.empty() : actorId;
        bodyId = bodyId == null ? Optional.empty() : bodyId;
        subjectPlayerId = subjectPlayerId == null ? Optional.empty() : subjectPlayerId;
        contributionRatio = sanitizeOptional(contributionRatio);
        contributionDamage = sanitizeOptional(contributionDamage);
    }

    /**
     * Null, empty or non-finite values all map to Optional.empty(); for example Optional.of(NaN)
     * becomes empty while Optional.of(2.5) passes through.
     */
    private static Optional<Double> sanitizeOptional(Optional<Double> value) {
        if (value == null || value.isEmpty() || !Double.isFinite(value.get())) {
            return Optional.empty();
        }
        return Optional.of(value.get());
    }
}
