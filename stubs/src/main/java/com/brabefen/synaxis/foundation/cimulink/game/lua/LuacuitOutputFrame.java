// Stand-in for Cimulink's LuacuitOutputFrame: what one Lua run produced (outputs, state changes, bus traffic).
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public record LuacuitOutputFrame(
    Map<String, SignalValue> outputs,
    LuacuitStatePatch statePatch,
    List<BusAccess> busWrites,
    List<BusAccess> busReads,
    List<BusAccess> wirelessWrites
) {
    /** A read carries the value found (null when the fallback was used). */
    public record BusAccess(String device, String port, @Nullable SignalValue value) {
    }
}
