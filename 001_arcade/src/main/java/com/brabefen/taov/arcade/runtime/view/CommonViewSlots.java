/*
 * Declares one shared slot key for each common view model, each built with ViewSlotKey.singleton
 * so that the slot id equals the data type id taken from CommonViewTypes. Match viewers put values
 * under these keys in a ViewBuilder. Readers fetch typed values back from a ViewSnapshot with the
 * same key, which returns empty if the slot holds a different data type.
 */
package com.brabefen.taov.arcade.runtime.view;

import com.brabefen.taov.arcade.runtime.view.model.ActorDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.ActorHudMarkersView;
import com.brabefen.taov.arcade.runtime.view.model.BlueprintCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.DeployAreaBlueprintOptionsView;
import com.brabefen.taov.arcade.runtime.view.model.LocalMountView;
import com.brabefen.taov.arcade.runtime.view.model.LocalPlayerView;
import com.brabefen.taov.arcade.runtime.view.model.MatchArenaView;
import com.brabefen.taov.arcade.runtime.view.model.MatchSummaryView;
import com.brabefen.taov.arcade.runtime.view.model.RoleCatalogView;
import com.brabefen.taov.arcade.runtime.view.model.ScoreboardView;
import com.brabefen.taov.arcade.runtime.view.model.TeamDirectoryView;
import com.brabefen.taov.arcade.runtime.view.model.TeamPopulationView;

public final class CommonViewSlots {
    /**
     * A singleton key takes its id from the data type, so a second singleton key over the same
     * data type would have this same id, and putting both in one ViewBuilder throws a duplicate
     * slot error.
     */
    public static final ViewSlotKey<MatchSummaryView> MATCH_SUMMARY = ViewSlotKey.singleton(CommonViewTypes.MATCH_SUMMARY);
    public static final ViewSlotKey<LocalPlayerView> LOCAL_PLAYER = ViewSlotKey.singleton(CommonViewTypes.LOCAL_PLAYER);
    public static final ViewSlotKey<ScoreboardView> SCOREBOARD = ViewSlotKey.singleton(CommonViewTypes.SCOREBOARD);
    public static final ViewSlotKey<MatchArenaView> MATCH_ARENA = ViewSlotKey.singleton(CommonViewTypes.MATCH_ARENA);
    public static final ViewSlotKey<TeamDirectoryView> TEAM_DIRECTORY = ViewSlotKey.singleton(CommonViewTypes.TEAM_DIRECTORY);
    public static final ViewSlotKey<TeamPopulationView> TEAM_POPULATION = ViewSlotKey.singleton(CommonViewTypes.TEAM_POPULATION);
    public static final ViewSlotKey<RoleCatalogView> ROLE_CATALOG = ViewSlotKey.singleton(CommonViewTypes.ROLE_CATALOG);
    public static final ViewSlotKey<BlueprintCatalogView> BLUEPRINT_CATALOG = ViewSlotKey.singleton(CommonViewTypes.BLUEPRINT_CATALOG);
    public static final ViewSlotKey<DeployAreaBlueprintOptionsView> DEPLOY_AREA_BLUEPRINT_OPTIONS =
            ViewSlotKey.singleton(CommonViewTypes.DEPLOY_AREA_BLUEPRINT_OPTIONS);
    /**
     * Slot ids here are the data type ids themselves, so ViewPatch puts and removes for these
     * slots are keyed by those ids.
     */
    public static final ViewSlotKey<LocalMountView> LOCAL_MOUNT = ViewSlotKey.singleton(CommonViewTypes.LOCAL_MOUNT);
    public static final ViewSlotKey<ActorDirectoryView> ACTOR_DIRECTORY = ViewSlotKey.singleton(CommonViewTypes.ACTOR_DIRECTORY);
    public static final ViewSlotKey<ActorHudMarkersView> ACTOR_HUD_MARKERS = ViewSlotKey.singleton(CommonViewTypes.ACTOR_HUD_MARKERS);

    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private CommonViewSlots() {
    }
}
