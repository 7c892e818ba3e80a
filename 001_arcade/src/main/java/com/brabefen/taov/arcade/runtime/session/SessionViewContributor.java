/*
 * Callback that adds entries to a player's view during sync, after the runtime has written its
 * own, limited to the scopes granted for that sync.
 */
package com.brabefen.taov.arcade.runtime.session;

import com.brabefen.taov.arcade.runtime.arcade.ArcadeRuntime;
import com.brabefen.taov.arcade.runtime.view.ViewBuilder;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.UUID;

@FunctionalInterface
public interface SessionViewContributor {
    void buildView(UUID playerId,
                   ArcadeRuntime runtime,
                   long gameTick,
                   ViewScopes grantedScopes,
                   ViewBuilder builder);
}
