/*
 * Runs HelicopterWindTunnelRotorSmoke and returns its success flag and samples unchanged, only
 * prefixing its message to label it as the substep rotor rig smoke.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class HelicopterWindTunnelRigSmoke {
    private HelicopterWindTunnelRigSmoke() {}

    public static WindTunnelSmokeResult run(ServerLevel level, Vec3 center) {
        WindTunnelSmokeResult result = HelicopterWindTunnelRotorSmoke.run(level, center);
        return new WindTunnelSmokeResult(
                result.successful(),
                "substep rotor rig smoke: " + result.message(),
                result.samples()
        );
    }
}
