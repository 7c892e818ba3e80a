// Stand-in for Cimulink's LuacuitPhysSnapshot: physics readings of the owner's body, shown to Lua as the phys table.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;

public record LuacuitPhysSnapshot(Map<String, SignalValue> values) {
    public static final LuacuitPhysSnapshot EMPTY = new LuacuitPhysSnapshot(Map.of());
}
