// Stand-in for Cimulink's Lua state patch: the state values a run set and the ones it cleared.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;
import java.util.Set;

public record LuacuitStatePatch(Map<String, SignalValue> upserts, Set<String> cleared) {
}
