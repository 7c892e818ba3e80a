// Stand-in for Cimulink's GameThreadPlantPort: a plant read and driven on the game thread.
package com.brabefen.synaxis.foundation.cimulink.game.body;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import org.jetbrains.annotations.Nullable;

public interface GameThreadPlantPort extends PlantPort {
    void applyInput(String port, SignalValue value);

    @Nullable SignalValue readOutput(String port);
}
