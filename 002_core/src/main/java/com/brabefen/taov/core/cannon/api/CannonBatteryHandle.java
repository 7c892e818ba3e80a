/*
 * Joins the read-only view and the command interface of a single battery.
 */
package com.brabefen.taov.core.cannon.api;

public interface CannonBatteryHandle extends CannonBatteryView, CannonBatteryController {
}
