// Stand-in for Cimulink's LuacuitBusSnapshot: bus values readable by bus.read, keyed "device/port".
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.signal.SignalValue;

import java.util.Map;

public record LuacuitBusSnapshot(Map<String, SignalValue> values) {
    public static final LuacuitBusSnapshot EMPTY = new LuacuitBusSnapshot(Map.of());

    public static String key(String device, String port) {
        return device + "/" + port;
    }
}
