// Stand-in for Synaxis' ControlChairInputSnapshot: the local player's control-chair state as the client sees it.
package com.brabefen.synaxis.api.controlchair;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public record ControlChairInputSnapshot(
    UUID playerId,
    WorldBlockPos chairPos,
    boolean acceptingInput,
    ViewRotationMode viewMode
) {
}
