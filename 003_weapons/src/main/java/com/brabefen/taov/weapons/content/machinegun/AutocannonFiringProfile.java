/*
 * Immutable autocannon firing settings. The compact constructor clamps the fire interval and tag
 * lifetime to at least 1 and speed and spread values to at least 0, and it turns a null or blank
 * launcher kind into "autocannon".
 */
package com.brabefen.taov.weapons.content.machinegun;

public record AutocannonFiringProfile(
    int fireIntervalTicks,
    double projectileSpeed,
    double projectileSpread,
    double spreadScale,
    String launcherKind,
    int launchTagTtlTicks
) {
    public AutocannonFiringProfile {
        fireIntervalTicks = Math.max(1, fireIntervalTicks);
        projectileSpeed = Math.max(0.0, projectileSpeed);
        projectileSpread = Math.max(0.0, projectileSpread);
        spreadScale = Math.max(0.0, spreadScale);
        launcherKind = launcherKind == null || launcherKind.isBlank() ? "autocannon" : launcherKind;
        launchTagTtlTicks = Math.max(1, launchTagTtlTicks);
    }
}
