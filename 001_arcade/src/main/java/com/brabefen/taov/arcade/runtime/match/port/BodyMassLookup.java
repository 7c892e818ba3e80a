/*
 * Looks up a body's mass in a level. An empty result means the mass is unknown, and NONE always
 * returns empty.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import java.util.OptionalDouble;
import java.util.UUID;

public interface BodyMassLookup {
    BodyMassLookup NONE = (levelId, bodyId) -> OptionalDouble.empty();

    OptionalDouble mass(String levelId, UUID bodyId);
}
