/*
 * Declares the client view component for the fleet objective HUD, pairing its id with the core and
 * fleet objectives view scopes and the fleet objectives slot.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet.client;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetViewScopes;
import com.brabefen.taov.arcade.runtime.match.mode.fleet.FleetViewSlots;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;
import com.brabefen.taov.arcade.runtime.view.CommonViewScopes;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.List;

public final class FleetClientComponents {
    /**
     * The scope set and the one-element slot list are fixed at class load and shared by every user
     * of this constant.
     */
    public static final ClientViewComponentType OBJECTIVE_HUD =
            new ClientViewComponentType(
                    TaovArcade.id("client/fleet_objective_hud"),
                    ViewScopes.of(CommonViewScopes.CORE, FleetViewScopes.OBJECTIVES),
                    List.of(FleetViewSlots.OBJECTIVES)
            );

    private FleetClientComponents() {
    }
}
