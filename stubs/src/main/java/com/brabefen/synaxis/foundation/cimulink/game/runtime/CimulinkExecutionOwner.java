// Stand-in for Cimulink's CimulinkExecutionOwner: who runs a circuit or Lua program (the body it rides, if any).
package com.brabefen.synaxis.foundation.cimulink.game.runtime;

import com.brabefen.synaxis.foundation.physics.BodyId;

import org.jetbrains.annotations.Nullable;

public record CimulinkExecutionOwner(@Nullable BodyId bodyId) {
}
