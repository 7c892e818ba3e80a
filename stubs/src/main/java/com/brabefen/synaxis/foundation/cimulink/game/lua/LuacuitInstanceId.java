// Stand-in for Cimulink's LuacuitInstanceId: identifies one running copy of a Lua program (its warm VM).
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.UUID;

public record LuacuitInstanceId(UUID value) {
    public static LuacuitInstanceId random() {
        return new LuacuitInstanceId(UUID.randomUUID());
    }
}
