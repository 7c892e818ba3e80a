// Stand-in for Cimulink's PhysicsSafePlantPort: a plant that may be read and driven from physics substeps.
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import org.jetbrains.annotations.Nullable;

public interface PhysicsSafePlantPort extends PlantPort {
    /** The sequence orders writes made during one physics step. */
    void writePhysicsInput(String port, SignalValue value, long sequence);

    @Nullable SignalValue readPhysicsOutput(String port);
}
