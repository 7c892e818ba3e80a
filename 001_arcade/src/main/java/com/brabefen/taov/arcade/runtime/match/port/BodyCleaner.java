/*
 * Declares the operation that removes a set of physics bodies from a level.
 */
package com.brabefen.taov.arcade.runtime.match.port;

@FunctionalInterface
public interface BodyCleaner {
    PortResult clean(BodyCleanupRequest request);
}
