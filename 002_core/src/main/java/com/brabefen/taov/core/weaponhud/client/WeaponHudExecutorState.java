/*
 * Marker for per-source executor state, which the runtime stores and replaces.
 */
package com.brabefen.taov.core.weaponhud.client;

public interface WeaponHudExecutorState {
}
