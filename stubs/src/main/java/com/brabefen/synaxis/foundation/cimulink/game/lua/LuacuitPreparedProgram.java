// Stand-in for Cimulink's LuacuitPreparedProgram: a checked Lua program with the ports its definition declares.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentSchema;

public record LuacuitPreparedProgram(LuacuitProgram program, ComponentSchema schema, LuacuitBudget budget) {
}
