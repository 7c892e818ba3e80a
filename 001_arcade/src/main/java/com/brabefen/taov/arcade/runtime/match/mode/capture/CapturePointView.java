/*
 * Read-only snapshot of one capture point for display. The constructor fills gaps: a null or blank
 * label falls back to the area id's value, null optionals become empty, progress is clamped to
 * 0..1, and the count map is copied as unmodifiable.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public record CapturePointView(
        ArenaAreaId areaId,
        String displayLabel,
        Optional<TeamId> ownerTeamId,
        Optional<TeamId> progressTeamId,
        double progress,
        boolean contested,
        Map<TeamId, Integer> playersByTeam
) {
    public CapturePointView {
        Objects.requireNonNull(areaId, "areaId");
        displayLabel = displayLabel == null || displayLabel.isBlank() ? areaId.value() : displayLabel;
        ownerTeamId = ownerTeamId == null ? Optional.empty() : ownerTeamId;
        progressTeamId = progressTeamId == null ? Optional.empty() : progressTeamId;
        progress = Math.max(0.0D, Math.min(1.0D, progress));
        playersByTeam = playersByTeam == null ? Map.of() : Map.copyOf(playersByTeam);
    }
}
