/*
 * Plugs a match mode into the arcade: names the mode, builds its runtime from install config and
 * game services, and supplies a viewer typed to the same mode state.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.config.MatchInstallConfig;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.state.MatchModeState;
import com.brabefen.taov.arcade.runtime.view.MatchViewer;

public interface MatchDefinition<M extends MatchModeState> {
    MatchModeId modeId();

    MatchRuntime<M> create(MatchInstallConfig config, ArcadeGameServices services);

    MatchViewer<M> viewer();
}
