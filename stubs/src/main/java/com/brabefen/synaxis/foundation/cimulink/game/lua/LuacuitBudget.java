// Stand-in for Cimulink's LuacuitBudget: how long one Lua run may take.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public record LuacuitBudget(long timeoutMillis) {
    public static final LuacuitBudget DEFAULT = new LuacuitBudget(1000L);
}
