/*
 * Integer model-space box. height never goes below zero: minY 2 and maxY 7 give 5.0, while minY 7
 * and maxY 2 give 0.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

public record ClientModelAabb(
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
) {
    public double height() {
        return Math.max(0, maxY - minY);
    }
}
