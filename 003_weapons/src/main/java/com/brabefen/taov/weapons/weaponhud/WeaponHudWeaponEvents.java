/*
 * Registers the three HUD event types this module defines with the shared HUD event registry:
 * overheat triggered, Hellfire lock changed and info displayer warning. A static flag makes any
 * repeat call return without registering them again.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.brabefen.taov.core.weaponhud.WeaponHudEventTypes;
import com.brabefen.taov.weapons.weaponhud.event.HellfireLockChangedHudEvent;
import com.brabefen.taov.weapons.weaponhud.event.InfoDisplayerWarningHudEvent;
import com.brabefen.taov.weapons.weaponhud.event.OverheatTriggeredHudEvent;

public final class WeaponHudWeaponEvents {
    private static boolean registered;

    private WeaponHudWeaponEvents() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        WeaponHudEventTypes.register(OverheatTriggeredHudEvent.TYPE);
        WeaponHudEventTypes.register(HellfireLockChangedHudEvent.TYPE);
        WeaponHudEventTypes.register(InfoDisplayerWarningHudEvent.TYPE);
    }
}
