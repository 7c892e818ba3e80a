/*
 * Coordinate triple that MountSlotSnapshot carries as its optional local position; no range checks
 * are applied.
 */
package com.brabefen.taov.arcade.runtime.match.state;

public record MountLocalPosition(
        double x,
        double y,
        double z
) {
}
