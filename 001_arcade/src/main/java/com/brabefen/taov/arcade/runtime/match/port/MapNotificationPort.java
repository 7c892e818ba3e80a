/*
 * Declares the operation that posts a marker to a body's map. NONE reports failure.
 */
package com.brabefen.taov.arcade.runtime.match.port;

public interface MapNotificationPort {
    MapNotificationPort NONE = request -> PortResult.failure("map notification unavailable");

    PortResult notify(MapNotificationRequest request);
}
