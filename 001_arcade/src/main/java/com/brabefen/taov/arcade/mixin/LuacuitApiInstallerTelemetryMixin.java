/*
 * Appends the helicopter telemetry Lua API to the APIs the installer sets up for a runtime
 * session, after its own installation has finished. Only sessions that carry the telemetry access
 * interface get it, and each install opens a fresh telemetry frame first.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.LuacuitApiInstaller;
import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterLuaTelemetryApi;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.TaovLuacuitTelemetryAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LuacuitApiInstaller.class, remap = false)
public abstract class LuacuitApiInstallerTelemetryMixin {
    @Inject(method = "installRuntimeApis", at = @At("TAIL"), remap = false)
    private static void taov$installTelemetryApi(
        Globals globals,
        LuacuitRuntimeSession session,
        CallbackInfo ci
    ) {
        // The session class gains the access interface through the session mixin, so the check
        // goes through Object; a session without it gets no telemetry API.
        Object mixedSession = session;
        if (mixedSession instanceof TaovLuacuitTelemetryAccess access) {
            // A new frame sequence is taken before the API is installed, so events from this run
            // group under their own frame.
            access.taov$beginLuaTelemetryFrame();
            HelicopterLuaTelemetryApi.install(globals, access);
        }
    }
}
