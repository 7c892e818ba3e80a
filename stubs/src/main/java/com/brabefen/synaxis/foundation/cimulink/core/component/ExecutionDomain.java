// Stand-in for Cimulink's ExecutionDomain: where a component may be evaluated.
package com.brabefen.synaxis.foundation.cimulink.core.component;

public enum ExecutionDomain {
    GAME_TICK,
    PHYSICS_SUBSTEP_READONLY,
    PHYSICS_SUBSTEP_CONTROL
}
