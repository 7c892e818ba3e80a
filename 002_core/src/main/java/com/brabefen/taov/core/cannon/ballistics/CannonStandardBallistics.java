/*
 * Ballistics defined by muzzle velocity, drag and gravity, which parameters() packs for the
 * intercept math.
 */
package com.brabefen.taov.core.cannon.ballistics;

import com.brabefen.taov.core.math.ballistics.BallisticParameters;

import org.jetbrains.annotations.NotNull;

public interface CannonStandardBallistics extends CannonBallistics {

    double nominalMuzzleVelocity();

    double dragCoefficient();

    double gravity();

    boolean ballisticArc();

    /**
     * Builds a new parameters object on every call.
     */
    default @NotNull BallisticParameters parameters() {
        return new BallisticParameters(nominalMuzzleVelocity(), dragCoefficient(), gravity());
    }
}
