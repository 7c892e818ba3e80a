/*
 * The two kinds a HUD marker can take, used by ActorHudMarkersView.MarkerView.
 */
package com.brabefen.taov.arcade.runtime.view.model;

public enum ActorHudMarkerKind {
    ENEMY,
    FRIENDLY
}
