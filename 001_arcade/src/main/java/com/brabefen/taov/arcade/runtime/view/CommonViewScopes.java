/*
 * Declares the shared view scope ids, each built from a path under the arcade namespace via
 * TaovArcade.id.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.brabefen.taov.arcade.TaovArcade;

public final class CommonViewScopes {
    /**
     * CORE is the only scope that MatchViewer.resolveScopes grants by default.
     */
    public static final ViewScopeId CORE = new ViewScopeId(TaovArcade.id("scope/core"));
    public static final ViewScopeId SCOREBOARD = new ViewScopeId(TaovArcade.id("scope/scoreboard"));
    public static final ViewScopeId ARENA = new ViewScopeId(TaovArcade.id("scope/arena"));
    public static final ViewScopeId TEAM_DIRECTORY = new ViewScopeId(TaovArcade.id("scope/team_directory"));
    public static final ViewScopeId ROLE_CATALOG = new ViewScopeId(TaovArcade.id("scope/role_catalog"));
    public static final ViewScopeId BLUEPRINT_CATALOG = new ViewScopeId(TaovArcade.id("scope/blueprint_catalog"));
    public static final ViewScopeId DEPLOYMENT_OPTIONS = new ViewScopeId(TaovArcade.id("scope/deployment_options"));
    public static final ViewScopeId LOCAL_MOUNT = new ViewScopeId(TaovArcade.id("scope/local_mount"));
    public static final ViewScopeId ACTORS = new ViewScopeId(TaovArcade.id("scope/actors"));
    public static final ViewScopeId ACTOR_HUD_MARKERS = new ViewScopeId(TaovArcade.id("scope/actor_hud_markers"));

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private CommonViewScopes() {
    }
}
