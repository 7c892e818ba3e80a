/*
 * Immutable summary of the damage merged for one kind, recipient and target body, built by
 * DamageFeedbackBuffer. The constructor clamps damage, count and ticks to at least zero and drops
 * a null source hint or one whose hasAny is false.
 */
package com.brabefen.taov.arcade.runtime.match.feedback;

import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record DamageFeedback(
    DamageFeedbackKind kind,
    UUID recipientPlayerId,
    UUID targetBodyId,
    double damage,
    int hitCount,
    long firstHitTick,
    long lastHitTick,
    long windowTicks,
    Optional<BodyHitSourceHint> sourceHint
) {

    public DamageFeedback {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(recipientPlayerId, "recipientPlayerId");
        Objects.requireNonNull(targetBodyId, "targetBodyId");
        damage = Math.max(0.0D, damage);
        hitCount = Math.max(0, hitCount);
        firstHitTick = Math.max(0L, firstHitTick);
        // firstHitTick is clamped on the line above, so this comparison uses the clamped value:
        // first -3 and last -7 become 0 and 0.
        lastHitTick = Math.max(firstHitTick, lastHitTick);
        windowTicks = Math.max(0L, windowTicks);
        sourceHint = sourceHint == null ? Optional.empty() : sourceHint.filter(BodyHitSourceHint::hasAny);
    }
}
