/*
 * Lets a match mode, typed by its state, gate player choices and react to match events, with each
 * call receiving the match's MatchTransaction.
 */
package com.brabefen.taov.arcade.runtime.match.policy;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;

import java.util.UUID;

public interface ModePolicy<M extends MatchModeState> {
    /**
     * Every check here defaults to allow, and every notice hook and onTick defaults to doing
     * nothing, so an implementation overrides only the rules its mode needs.
     */
    default PolicyDecision canChooseTeam(MatchTransaction<M> tx, UUID playerId, TeamId teamId) {
        return PolicyDecision.allow();
    }

    default PolicyDecision canChooseRole(MatchTransaction<M> tx, UUID playerId, RoleId roleId) {
        return PolicyDecision.allow();
    }

    default PolicyDecision canDeployAndMount(MatchTransaction<M> tx, DeployAndMountIntent intent) {
        return PolicyDecision.allow();
    }

    default PolicyDecision canMount(MatchTransaction<M> tx, MountIntent intent) {
        return PolicyDecision.allow();
    }

    default void onBodyHit(MatchTransaction<M> tx, BodyHitNotice notice) {
    }

    default void onPlayerKilled(MatchTransaction<M> tx, PlayerKilledNotice notice) {
    }

    default void onActorBodiesChanged(MatchTransaction<M> tx, ActorBodiesChangedNotice notice) {
    }

    default void onTick(MatchTransaction<M> tx) {
    }
}
