/*
 * Fills a ViewBuilder from a match state for one viewer, and decides which view scopes a
 * subscription is granted.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.match.state.MatchState;

@FunctionalInterface
public interface MatchViewer<M extends MatchModeState> {
    void buildView(
            MatchViewContext snapshotContext,
            MatchState<M> matchState,
            ViewScopes requestedScopes,
            ViewBuilder viewBuilder
    );

    default ViewScopes resolveScopes(
            MatchViewContext subscriptionContext,
            MatchState<M> matchState,
            ViewScopes requestedScopes
    ) {
        // By default the requested scopes are ignored and only CORE is granted.
        return ViewScopes.of(CommonViewScopes.CORE);
    }

    static <M extends MatchModeState> MatchViewer<M> none() {
        // Puts nothing into the builder, so the snapshot it builds is the shared empty one.
        return (context, state, requestedScopes, builder) -> {
        };
    }
}
