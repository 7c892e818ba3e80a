/*
 * Client-side plug-in for one match mode. It names its mode id, registers that mode's view data
 * and UI event types into the given registries, and supplies the presentation factory.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.config.MatchModeId;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

public interface ClientModeModule {
    MatchModeId modeId();

    void registerViewTypes(ViewDataTypeRegistry registry);

    void registerUiEventTypes(ClientUiEventTypeRegistry registry);

    ClientMatchPresentation presentation();
}
