// Stand-in for Cimulink's LuacuitExecutionStatus: how a Lua run ended.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public enum LuacuitExecutionStatus {
    COMPLETED,
    FAILED,
    TIMED_OUT
}
