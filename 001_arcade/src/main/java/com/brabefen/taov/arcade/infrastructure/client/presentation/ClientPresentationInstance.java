/*
 * A per-match presentation made by a factory. It must build component, main-screen and HUD plans
 * from the view store. UI events, ticks, screen-open changes and close do nothing by default. The
 * host calls close when the match identity changes or the summary disappears.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;

public interface ClientPresentationInstance extends AutoCloseable {
    ClientComponentPlan componentPlan(ClientViewStore store);

    MainScreenPlan mainScreenPlan(ClientViewStore store);

    HudPlan hudPlan(ClientViewStore store);

    default void acceptUiEvent(ClientUiEventEnvelope event) {
    }

    default void clientTick(ClientViewStore store) {
    }

    default void setMainScreenOpen(boolean open) {
    }

    @Override
    default void close() {
    }
}
