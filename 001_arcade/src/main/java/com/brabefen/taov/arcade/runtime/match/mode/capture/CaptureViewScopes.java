/*
 * Defines the view scope identifier for capture points, built from the arcade's namespaced id; the
 * class cannot be instantiated.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.view.ViewScopeId;

public final class CaptureViewScopes {
    public static final ViewScopeId CAPTURE_POINTS = new ViewScopeId(TaovArcade.id("scope/capture_points"));

    private CaptureViewScopes() {
    }
}
