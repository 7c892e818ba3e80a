/*
 * Extra data about what caused a body hit, holding only an optional impact velocity. hasAny
 * reports whether any data is present, which BodyHitFact uses to discard empty hints.
 */
package com.brabefen.taov.arcade.runtime.fact;

import java.util.Optional;

public record BodyHitSourceHint(
        Optional<Vector3dValue> impactVelocity
) {
    public BodyHitSourceHint {
        impactVelocity = impactVelocity == null ? Optional.empty() : impactVelocity;
    }

    public static BodyHitSourceHint impactVelocity(double x, double y, double z) {
        return new BodyHitSourceHint(Optional.of(new Vector3dValue(x, y, z)));
    }

    public boolean hasAny() {
        return impactVelocity.isPresent();
    }
}
