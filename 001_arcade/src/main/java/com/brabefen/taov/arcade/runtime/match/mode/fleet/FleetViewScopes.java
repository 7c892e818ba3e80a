/*
 * Defines the scope id a joined viewer requests to receive fleet objective data; the class cannot
 * be instantiated.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.view.ViewScopeId;

public final class FleetViewScopes {
    public static final ViewScopeId OBJECTIVES = new ViewScopeId(TaovArcade.id("scope/fleet_objectives"));

    private FleetViewScopes() {
    }
}
