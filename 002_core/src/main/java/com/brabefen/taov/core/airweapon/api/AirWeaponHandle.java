/*
 * Combines the read-only weapon view with firing control in one type.
 */
package com.brabefen.taov.core.airweapon.api;

public interface AirWeaponHandle extends AirWeaponView, AirWeaponController {
}
