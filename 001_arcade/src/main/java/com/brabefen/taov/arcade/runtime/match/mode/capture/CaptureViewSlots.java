/*
 * Holds the single view slot key for capture-point views, built from the capture view data type.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

public final class CaptureViewSlots {
    public static final ViewSlotKey<CapturePointsView> CAPTURE_POINTS =
        ViewSlotKey.singleton(CaptureViewTypes.CAPTURE_POINTS);

    private CaptureViewSlots() {
    }
}
