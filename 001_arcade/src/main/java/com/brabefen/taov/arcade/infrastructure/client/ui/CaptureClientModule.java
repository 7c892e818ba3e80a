/*
 * Client-side plug-in for the capture match mode. It ties the capture mode id to the view data
 * types the client must decode and to the presentation the client builds for a match. It registers
 * no UI event types of its own and reuses the TDM-like presentation.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientMatchPresentation;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientModeModule;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.TdmLikePresentationInstance;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.capture.CaptureViewTypes;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewTypes;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

public enum CaptureClientModule implements ClientModeModule {
    INSTANCE;

    @Override
    public MatchModeId modeId() {
        return CaptureMatchFactory.MODE_ID;
    }

    @Override
    public void registerViewTypes(ViewDataTypeRegistry registry) {
        // TDM view types are registered before the capture-specific ones, so the capture client
        // decodes both sets.
        TdmViewTypes.registerAll(registry);
        CaptureViewTypes.registerAll(registry);
    }

    @Override
    public void registerUiEventTypes(ClientUiEventTypeRegistry registry) {
    }

    @Override
    public ClientMatchPresentation presentation() {
        // A constructor reference acts as the presentation factory, the same one the TDM and fleet
        // modules return.
        return TdmLikePresentationInstance::new;
    }
}
