/*
 * A launch position plus the world-space lever arm. The constructor copies both vectors and turns
 * null into zero.
 */
package com.brabefen.taov.weapons.content.machinegun;

import org.joml.Vector3d;

public record AutocannonLaunchPoint(Vector3d position, Vector3d radiusWorld) {
    public AutocannonLaunchPoint {
        position = position == null ? new Vector3d() : new Vector3d(position);
        radiusWorld = radiusWorld == null ? new Vector3d() : new Vector3d(radiusWorld);
    }
}
