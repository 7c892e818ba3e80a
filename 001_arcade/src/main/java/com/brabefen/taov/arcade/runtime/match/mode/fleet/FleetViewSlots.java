/*
 * Holds the slot key under which FleetMatchViewer stores the objectives view; the class cannot be
 * instantiated.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

public final class FleetViewSlots {
    public static final ViewSlotKey<FleetObjectivesView> OBJECTIVES =
            ViewSlotKey.singleton(FleetViewTypes.OBJECTIVES);

    private FleetViewSlots() {
    }
}
