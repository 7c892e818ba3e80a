/*
 * Declares the operation that outlines bodies for chosen players. NONE reports failure rather than
 * success.
 */
package com.brabefen.taov.arcade.runtime.match.port;

public interface BodyOutlineRevealPort {
    BodyOutlineRevealPort NONE = request -> PortResult.failure("body outline reveal unavailable");

    PortResult reveal(BodyOutlineRevealRequest request);
}
