/*
 * Marker interface with no methods, implemented by the fact records in this package.
 */
package com.brabefen.taov.arcade.runtime.fact;

public interface MatchFact {
}
