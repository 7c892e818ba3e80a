/*
 * Callback contract for one rangefinder handler, which inspects a request and either passes or
 * resolves it through the responder.
 */
package com.brabefen.taov.core.seatoptics.range;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface PlayerFindDistanceHandler {
    @NotNull Result handle(
            @NotNull PlayerFindDistanceRequest request,
            @NotNull PlayerFindDistanceResponder responder
    );

    enum Result {
        PASS,
        RESOLVED
    }
}
