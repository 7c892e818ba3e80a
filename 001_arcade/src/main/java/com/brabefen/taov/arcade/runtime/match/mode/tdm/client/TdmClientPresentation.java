/*
 * Builds the list of view components to show for a team deathmatch match, based on the client's
 * stage in the view store. MATCH_STATUS always comes first. The stage read from the CLIENT_STATE
 * slot then decides what follows. If no state is present, the plan holds only the status
 * component. As a single-constant enum it keeps no state and returns a new plan on each call.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm.client;

import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStage;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmClientStateView;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewSlots;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientMatchPresentation;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;

import java.util.ArrayList;
import java.util.List;

public enum TdmClientPresentation implements ClientMatchPresentation {
    INSTANCE;

    @Override
    public ClientComponentPlan plan(ClientViewStore store) {
        List<ClientViewComponentType> components = new ArrayList<>();
        components.add(TdmClientComponents.MATCH_STATUS);

        // An absent CLIENT_STATE value becomes null here, and the next check turns that into a
        // status-only plan.
        TdmClientStage stage = store.value(TdmViewSlots.CLIENT_STATE)
                .map(TdmClientStateView::stage)
                .orElse(null);
        if (stage == null) {
            return new ClientComponentPlan(components);
        }

        // Each stage from team choice through death adds SCOREBOARD before its own panel. For
        // example, DEAD yields MATCH_STATUS, SCOREBOARD, RESPAWN. With no default branch, a stage
        // not listed adds nothing.
        switch (stage) {
            case NOT_JOINED -> components.add(TdmClientComponents.JOIN_MATCH);
            case CHOOSE_TEAM -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.TEAM_SELECTOR));
            case CHOOSE_ROLE -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.ROLE_SELECTOR));
            case DEPLOY -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.DEPLOYMENT));
            case ALIVE -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.COMBAT_HUD));
            case DEAD -> components.addAll(List.of(
                    TdmClientComponents.SCOREBOARD,
                    TdmClientComponents.RESPAWN));
            // The end stages drop the separate scoreboard component because RESULTS already lists
            // the scoreboard slot.
            case ENDING, CLOSED -> components.add(TdmClientComponents.RESULTS);
        }
        return new ClientComponentPlan(components);
    }
}
