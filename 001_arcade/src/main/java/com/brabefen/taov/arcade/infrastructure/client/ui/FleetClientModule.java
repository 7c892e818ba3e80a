/*
 * Client-side plug-in for the fleet match mode. It ties the fleet mode id to the view data types
 * and UI event types the client registers, and to the presentation built for a match. It reuses
 * TDM view and UI event types, adds fleet view types, and shares the TDM-like presentation.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientMatchPresentation;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientModeModule;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.TdmLikePresentationInstance;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetViewTypes;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewTypes;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

public enum FleetClientModule implements ClientModeModule {
    INSTANCE;

    @Override
    public MatchModeId modeId() {
        return FleetMatchFactory.MODE_ID;
    }

    @Override
    public void registerViewTypes(ViewDataTypeRegistry registry) {
        // TDM view types are registered first, then the fleet-specific ones, so both sets can be
        // decoded.
        TdmViewTypes.registerAll(registry);
        FleetViewTypes.registerAll(registry);
    }

    @Override
    public void registerUiEventTypes(ClientUiEventTypeRegistry registry) {
        // Fleet adds no UI event types of its own and uses the TDM set as is.
        TdmUiEvents.registerAll(registry);
    }

    @Override
    public ClientMatchPresentation presentation() {
        // A constructor reference serves as the presentation factory, shared with the TDM and
        // capture modules.
        return TdmLikePresentationInstance::new;
    }
}
