/*
 * Asks which players are occupying a body. NONE reports nobody.
 */
package com.brabefen.taov.arcade.runtime.match.port;

public interface BodyOccupantLookup {
    BodyOccupantLookup NONE = request -> BodyOccupants.empty();

    BodyOccupants occupants(BodyOccupantRequest request);
}
