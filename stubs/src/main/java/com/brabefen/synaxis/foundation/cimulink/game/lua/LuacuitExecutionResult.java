// Stand-in for Cimulink's LuacuitExecutionResult: the status of a Lua run, its output frame when completed, and error text.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public record LuacuitExecutionResult(LuacuitExecutionStatus status, @Nullable LuacuitOutputFrame outputFrame, List<String> diagnostics) {
}
