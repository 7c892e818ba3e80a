package com.brabefen.taov.arcade.runtime.fact;

/**
 * A plain 3D vector carried by facts, so facts stay free of math library types.
 */
public record Vector3dValue(double x, double y, double z) {
}
