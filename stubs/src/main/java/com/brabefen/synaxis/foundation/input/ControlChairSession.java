// Stand-in for Synaxis' ControlChairSession: a player seated at a control chair, with the chair's view mode.
package com.brabefen.synaxis.foundation.input;

import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public record ControlChairSession(
    UUID playerId,
    WorldBlockPos chairPos,
    boolean acceptingInput,
    ViewPoseResolver.ViewMode viewMode
) {
}
