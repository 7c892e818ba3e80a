/*
 * Declares the tutorial client state view slot, created through ViewSlotKey.singleton from
 * TutorialViewTypes.CLIENT_STATE.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

public final class TutorialViewSlots {
    public static final ViewSlotKey<TutorialClientStateView> CLIENT_STATE =
            ViewSlotKey.singleton(TutorialViewTypes.CLIENT_STATE);

    private TutorialViewSlots() {
    }
}
