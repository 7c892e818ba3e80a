/*
 * Marker type for modules that a mode state installs and looks up by class.
 */
package com.brabefen.taov.arcade.runtime.match.state;

public interface MatchStateModule {
}
