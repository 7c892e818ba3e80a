/*
 * Barrel extension lengths, sanitised through TaovMath. barrelLength() picks the front length when
 * positive is true and the back length otherwise; ZERO is the default that mounts return.
 */
package com.brabefen.taov.core.cannon.mount;

import com.brabefen.taov.core.math.TaovMath;

public record CannonBarrelExtensions(double backExtensionLength, double frontExtensionLength, boolean positive) {
    public static final CannonBarrelExtensions ZERO = new CannonBarrelExtensions(0.0, 0.0, true);

    public CannonBarrelExtensions {
        backExtensionLength = TaovMath.finiteNonNegativeOrZero(backExtensionLength);
        frontExtensionLength = TaovMath.finiteNonNegativeOrZero(frontExtensionLength);
    }

    public double barrelLength() {
        return positive ? frontExtensionLength : backExtensionLength;
    }
}
