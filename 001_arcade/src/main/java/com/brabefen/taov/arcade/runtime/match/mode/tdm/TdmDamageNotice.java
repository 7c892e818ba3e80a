/*
 * Carries damage feedback for one body: kind, damage, hit count, window length in ticks and an
 * optional source hint, with kind and body required.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;
import com.brabefen.taov.arcade.runtime.match.feedback.DamageFeedbackKind;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public record TdmDamageNotice(
    DamageFeedbackKind kind,
    UUID bodyId,
    double damage,
    int hitCount,
    long windowTicks,
    Optional<BodyHitSourceHint> sourceHint
) {
    public TdmDamageNotice {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(bodyId, "bodyId");
        // Negative amounts clamp to zero, e.g. damage -3.0 becomes 0.0; below, a hint whose
        // hasAny() is false is dropped to empty.
        damage = Math.max(0.0D, damage);
        hitCount = Math.max(0, hitCount);
        windowTicks = Math.max(0L, windowTicks);
        sourceHint = sourceHint == null ? Optional.empty() : sourceHint.filter(BodyHitSourceHint::hasAny);
    }
}
