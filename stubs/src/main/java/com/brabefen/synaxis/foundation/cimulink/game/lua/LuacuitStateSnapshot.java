// Stand-in for Cimulink's LuacuitStateSnapshot: the persistent values a Lua program reads through state.get.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;

public record LuacuitStateSnapshot(Map<String, SignalValue> values) {
    public static final LuacuitStateSnapshot EMPTY = new LuacuitStateSnapshot(Map.of());
}
