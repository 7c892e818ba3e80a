// Stand-in for Synaxis' ControlChairSession: a player seated at a control chair, with the chair's view mode and the player's view angles.
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public record ControlChairSession(
    UUID playerId,
    WorldBlockPos chairPos,
    boolean acceptingInput,
    ViewRotationMode viewMode,
    float viewYaw,
    float viewPitch
) {
}
