// Stand-in for Cimulink's EvalContext: which loop an evaluation runs in.
package com.brabefen.synaxis.foundation.cimulink.core.component;

public enum EvalContext {
    GAME_TICK,
    PHYSICS_SUBSTEP
}
