/*
 * An event that reports the type used to identify and encode it.
 */
package com.brabefen.taov.core.weaponhud;

public interface WeaponHudEvent {
    WeaponHudEventType<? extends WeaponHudEvent> type();
}
