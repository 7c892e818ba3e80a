// Stand-in for Cimulink's LuacuitProgram: the Lua source of a circuit program.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public record LuacuitProgram(String source) {
}
