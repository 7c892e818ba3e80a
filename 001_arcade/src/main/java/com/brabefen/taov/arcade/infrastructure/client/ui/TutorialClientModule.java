/*
 * Client-side plug-in for the tutorial match mode. It ties the tutorial mode id to the tutorial
 * view data types and UI event types and to a tutorial-specific presentation. Unlike the TDM,
 * capture and fleet modules, it registers no TDM types.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientMatchPresentation;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientModeModule;
import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialMatchFactory;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialUiEvents;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialViewTypes;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

public enum TutorialClientModule implements ClientModeModule {
    INSTANCE;

    @Override
    public MatchModeId modeId() {
        return TutorialMatchFactory.MODE_ID;
    }

    @Override
    public void registerViewTypes(ViewDataTypeRegistry registry) {
        // Only tutorial view types are registered; no TDM types are added.
        TutorialViewTypes.registerAll(registry);
    }

    @Override
    public void registerUiEventTypes(ClientUiEventTypeRegistry registry) {
        TutorialUiEvents.registerAll(registry);
    }

    @Override
    public ClientMatchPresentation presentation() {
        // Uses TutorialPresentationInstance instead of the TDM-like presentation that the other
        // mode modules share.
        return TutorialPresentationInstance::new;
    }
}
