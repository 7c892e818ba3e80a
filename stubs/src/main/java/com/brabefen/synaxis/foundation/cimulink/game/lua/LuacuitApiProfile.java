// Stand-in for Cimulink's LuacuitApiProfile: which runtime APIs a Lua program is given.
package com.brabefen.synaxis.foundation.cimulink.game.lua;

public enum LuacuitApiProfile {
    /** bus, state and phys tables. */
    CIRCUIT_EMBEDDED
}
