/*
 * Exposes one singleton ViewSlotKey for each of the two TDM view data types, so callers address
 * the client stage and boundary status views by slot.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

public final class TdmViewSlots {
    public static final ViewSlotKey<TdmClientStateView> CLIENT_STATE = ViewSlotKey.singleton(TdmViewTypes.CLIENT_STATE);
    public static final ViewSlotKey<TdmBoundaryStatusView> BOUNDARY_STATUS =
            ViewSlotKey.singleton(TdmViewTypes.BOUNDARY_STATUS);

    private TdmViewSlots() {
    }
}
