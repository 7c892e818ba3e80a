/*
 * Holds the view scope id for tutorial state, built from the arcade id "scope/tutorial/state".
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.view.ViewScopeId;

public final class TutorialViewScopes {
    public static final ViewScopeId STATE = new ViewScopeId(TaovArcade.id("scope/tutorial/state"));

    private TutorialViewScopes() {
    }
}
