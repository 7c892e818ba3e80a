// Stand-in for Synaxis' ControlChairRawInputSnapshot: the chair state attached to a raw input event.
package com.brabefen.synaxis.api.controlchair.raw;

import com.brabefen.synaxis.foundation.physics.WorldBlockPos;

import java.util.UUID;

public record ControlChairRawInputSnapshot(UUID playerId, WorldBlockPos chairPos, boolean acceptingInput) {
}
