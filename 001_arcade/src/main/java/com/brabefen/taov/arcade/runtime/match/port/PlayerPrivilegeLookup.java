/*
 * Tells whether a player is an operator. NONE treats every player as not an operator.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.UUID;

@FunctionalInterface
public interface PlayerPrivilegeLookup {
    PlayerPrivilegeLookup NONE = playerId -> false;

    boolean isOperator(UUID playerId);
}
