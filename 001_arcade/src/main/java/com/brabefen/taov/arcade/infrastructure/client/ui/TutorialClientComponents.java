/*
 * Holds the client view component type for the tutorial HUD.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialViewScopes;
import com.brabefen.taov.arcade.runtime.match.mode.tutorial.TutorialViewSlots;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;

public final class TutorialClientComponents {
    /**
     * Built from the tutorial HUD component id and bound to the tutorial state scope and the
     * client-state slot, so it reads tutorial state data.
     */
    public static final ClientViewComponentType HUD =
            ClientViewComponentType.of(
                    TaovArcade.id("component/tutorial/hud"),
                    TutorialViewScopes.STATE,
                    TutorialViewSlots.CLIENT_STATE
            );

    private TutorialClientComponents() {
    }
}
