/*
 * Client-side plug-in for the TDM match mode. It ties the TDM mode id to the TDM view data types
 * and UI event types, and supplies the TDM-like presentation that the capture and fleet modules
 * also return. Its registrations are the base that the fleet module reuses in full and the capture
 * module reuses for view types.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientMatchPresentation;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientModeModule;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.TdmLikePresentationInstance;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmUiEvents;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewTypes;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

public enum TdmClientModule implements ClientModeModule {
    INSTANCE;

    @Override
    public MatchModeId modeId() {
        return TdmMatchFactory.MODE_ID;
    }

    @Override
    public void registerViewTypes(ViewDataTypeRegistry registry) {
        TdmViewTypes.registerAll(registry);
    }

    @Override
    public void registerUiEventTypes(ClientUiEventTypeRegistry registry) {
        TdmUiEvents.registerAll(registry);
    }

    @Override
    public ClientMatchPresentation presentation() {
        // Each call returns a constructor reference, so every match can get a fresh presentation
        // instance.
        return TdmLikePresentationInstance::new;
    }
}
