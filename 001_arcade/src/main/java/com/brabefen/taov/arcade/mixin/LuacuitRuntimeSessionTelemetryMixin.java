/*
 * Adds Lua telemetry to each runtime session: bus reads and bus writes are recorded with the
 * session's execution owner and a per-session frame sequence. The sequence is taken from the
 * recorder when an install begins a frame, or lazily on the first event if none was begun. Nothing
 * is recorded, and no frame is started by these paths, while the recorder has no active session
 * for the owner.
 */
package com.brabefen.taov.arcade.mixin;

import com.brabefen.synaxis.foundation.cimulink.game.lua.api.runtime.LuacuitRuntimeSession;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkExecutionOwner;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterLuaTelemetryApi;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.HelicopterTelemetryRecorder;
import com.brabefen.taov.arcade.infrastructure.calibration.helicopter.TaovLuacuitTelemetryAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = LuacuitRuntimeSession.class, remap = false)
public abstract class LuacuitRuntimeSessionTelemetryMixin implements TaovLuacuitTelemetryAccess {
    @Shadow
    @Final
    private CimulinkExecutionOwner owner;

    /**
     * Zero (the field default) or less means no frame has been started for this session yet.
     */
    @Unique
    private long taov$luaTelemetryFrameSeq;

    @Override
    public long taov$beginLuaTelemetryFrame() {
        this.taov$luaTelemetryFrameSeq = HelicopterTelemetryRecorder.beginLuaFrame(owner);
        return taov$luaTelemetryFrameSeq;
    }

    @Override
    public long taov$luaTelemetryFrameSeq() {
        // Without an active recording session this reports 0 rather than starting a frame.
        if (!HelicopterTelemetryRecorder.hasActiveSessionForLuaOwner(owner)) {
            return 0L;
        }
        return taov$ensureLuaTelemetryFrame();
    }

    @Override
    public void taov$recordLuaTelemetry(String event, String device, String port, String name, String value) {
        if (!HelicopterTelemetryRecorder.hasActiveSessionForLuaOwner(owner)) {
            return;
        }
        // The frame is started here if needed, so the first event of a session that never
        // installed the API still gets a sequence.
        HelicopterTelemetryRecorder.recordLuaEvent(owner, taov$ensureLuaTelemetryFrame(), event, device, port, name, value);
    }

    /**
     * Injecting at return lets the recorded value be what readBus actually handed back, including
     * the fallback when that was used.
     */
    @Inject(method = "readBus", at = @At("RETURN"), remap = false)
    private void taov$recordBusRead(
        String deviceName,
        String portName,
        LuaValue fallback,
        CallbackInfoReturnable<LuaValue> cir
    ) {
        // Bus events carry no name, so that field is left empty.
        taov$recordLuaTelemetry(
            "bus_read",
            deviceName,
            portName,
            "",
            HelicopterLuaTelemetryApi.describeLuaValue(cir.getReturnValue())
        );
    }

    /**
     * At tail the write has completed normally; the value recorded is the argument given to
     * writeBus.
     */
    @Inject(method = "writeBus", at = @At("TAIL"), remap = false)
    private void taov$recordBusWrite(
        String deviceName,
        String portName,
        LuaValue value,
        CallbackInfo ci
    ) {
        taov$recordLuaTelemetry(
            "bus_write",
            deviceName,
            portName,
            "",
            HelicopterLuaTelemetryApi.describeLuaValue(value)
        );
    }

    @Unique
    private long taov$ensureLuaTelemetryFrame() {
        // If the recorder ever hands back a sequence of zero or less, every call comes through
        // here and begins a new frame.
        if (taov$luaTelemetryFrameSeq <= 0L) {
            return taov$beginLuaTelemetryFrame();
        }
        return taov$luaTelemetryFrameSeq;
    }
}
