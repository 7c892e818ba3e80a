/*
 * Lists the reasons a buoyancy query did or did not produce a sample.
 */
package com.brabefen.taov.core.foundation.runtime.buoyancy;

public enum BuoyancyQueryStatus {
    AVAILABLE,
    BODY_NOT_LOADED,
    BACKEND_UNAVAILABLE,
    NATIVE_UNAVAILABLE,
    FAILED
}
