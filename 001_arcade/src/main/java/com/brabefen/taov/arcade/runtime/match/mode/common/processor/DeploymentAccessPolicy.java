/*
 * Decides whether a player's team may mount a given actor or deploy into a dynamic deploy area,
 * answering each check with an ActionReport.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common.processor;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.MatchTransaction;
import com.brabefen.taov.arcade.runtime.match.mode.common.SharedBattleModeState;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.DynamicDeployAreaState;
import com.brabefen.taov.arcade.runtime.match.result.ActionReport;

public interface DeploymentAccessPolicy<M extends SharedBattleModeState> {

    ActionReport allowMount(MatchTransaction<M> transaction, TeamId playerTeamId, ActorId actorId);

    ActionReport allowDynamicDeploy(MatchTransaction<M> transaction, TeamId playerTeamId, DynamicDeployAreaState area);

    /**
     * This permissive default returns an applied report from both checks for any transaction,
     * team, actor or area, null ones included, because none of the arguments is read.
     */
    static <M extends SharedBattleModeState> DeploymentAccessPolicy<M> allowAll() {
        return new DeploymentAccessPolicy<>() {
            @Override
            public ActionReport allowMount(MatchTransaction<M> transaction, TeamId playerTeamId, ActorId actorId) {
                return ActionReport.applied();
            }

            @Override
            public ActionReport allowDynamicDeploy(MatchTransaction<M> transaction, TeamId playerTeamId, DynamicDeployAreaState area) {
                return ActionReport.applied();
            }
        };
    }
}
