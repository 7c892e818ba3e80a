// Stand-in for Cimulink's LuacuitInputFrame: everything one Lua run is given.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.EvalContext;
import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;

public record LuacuitInputFrame(
    EvalContext context,
    Map<String, SignalValue> inputs,
    LuacuitStateSnapshot state,
    LuacuitBusSnapshot bus,
    LuacuitPhysSnapshot phys,
    LuacuitApiProfile profile
) {
}
