/*
 * Finds where a player is within the match's current level. A pose from a body the player is
 * mounted on is preferred, with the player's own pose as the fallback. Any pose from another level
 * is discarded, so the result is empty when the player is nowhere in this match's level. Both pose
 * lookups are injected through the constructor and must be non-null.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.match.port.BodyPoseLookup;
import com.brabefen.taov.arcade.runtime.match.port.PlayerPoseLookup;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;
import com.brabefen.taov.arcade.runtime.match.state.PlayerMountRef;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class PlayerWorldPositionResolver {
    private final BodyPoseLookup bodyPoses;
    private final PlayerPoseLookup playerPoses;

    public PlayerWorldPositionResolver(BodyPoseLookup bodyPoses, PlayerPoseLookup playerPoses) {
        this.bodyPoses = Objects.requireNonNull(bodyPoses, "bodyPoses");
        this.playerPoses = Objects.requireNonNull(playerPoses, "playerPoses");
    }

    public Optional<WorldPose> resolve(MatchState<? extends MatchModeState> state, UUID playerId) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(playerId, "playerId");
        String levelId = state.core().levelId();
        // Mounts are sorted by actor id, then body id string, then mount id, so the same body is
        // chosen on every call when a player holds several mounts.
        Optional<WorldPose> mounted = state.actorOccupancy().mountsOf(playerId).stream()
                .sorted(Comparator.comparing((PlayerMountRef ref) -> ref.actorId().value())
                        .thenComparing(ref -> ref.bodyId().toString())
                        .thenComparing(ref -> ref.mountId().value()))
                .map(ref -> state.actors().body(ref.bodyId())
                        .filter(body -> body.lifecycle() == BodyLifecycle.LOADED)
                        .flatMap(body -> bodyPoses.pose(levelId, body.bodyId())
                                .or(body::lastKnownPose)))
                .flatMap(Optional::stream)
                .filter(pose -> levelId.equals(pose.levelId()))
                .findFirst();
        if (mounted.isPresent()) {
            return mounted;
        }
        // Reached only when no mounted body gave a pose in this level.
        return playerPoses.pose(playerId)
                .filter(pose -> levelId.equals(pose.levelId()));
    }
}
