/*
 * Declares the fixed set of client view components that the team deathmatch client can show. Each
 * one pairs an identifier with a set of view scopes and an ordered list of view slots.
 * TdmClientPresentation picks from these constants according to the client's stage, so every
 * component it can return is defined here. Each constant is built once, when the class loads, and
 * is shared by all callers.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm.client;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.mode.tdm.TdmViewSlots;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientViewComponentType;
import com.brabefen.taov.arcade.runtime.view.CommonViewScopes;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.List;

public final class TdmClientComponents {

    /**
     * Every plan shows this component first. It combines the shared match summary with the two
     * deathmatch slots, client state and boundary status, under the core scope alone. As here, a
     * component's scope list and slot list need not match one to one.
     */
    public static final ClientViewComponentType MATCH_STATUS =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/match_status"),
                    ViewScopes.of(CommonViewScopes.CORE),
                    List.of(
                            CommonViewSlots.MATCH_SUMMARY,
                            TdmViewSlots.CLIENT_STATE,
                            TdmViewSlots.BOUNDARY_STATUS
                    )
            );

    /**
     * Shown only at the NOT_JOINED stage. Before the player joins, it lists just the match summary
     * slot, under the core scope.
     */
    public static final ClientViewComponentType JOIN_MATCH =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/join_match"),
                    ViewScopes.of(CommonViewScopes.CORE),
                    List.of(
                            CommonViewSlots.MATCH_SUMMARY
                    )
            );

    /**
     * Team choice lists the local player, team directory and team population slots, all under the
     * single team directory scope.
     */
    public static final ClientViewComponentType TEAM_SELECTOR =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/team_selector"),
                    ViewScopes.of(CommonViewScopes.TEAM_DIRECTORY),
                    List.of(
                            CommonViewSlots.LOCAL_PLAYER,
                            CommonViewSlots.TEAM_DIRECTORY,
                            CommonViewSlots.TEAM_POPULATION
                    )
            );

    /**
     * Has the same slots as TEAM_SELECTOR with the role catalog appended, and adds the role
     * catalog scope beside the team directory scope.
     */
    public static final ClientViewComponentType ROLE_SELECTOR =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/role_selector"),
                    ViewScopes.of(CommonViewScopes.TEAM_DIRECTORY, CommonViewScopes.ROLE_CATALOG),
                    List.of(
                            CommonViewSlots.LOCAL_PLAYER,
                            CommonViewSlots.TEAM_DIRECTORY,
                            CommonViewSlots.TEAM_POPULATION,
                            CommonViewSlots.ROLE_CATALOG
                    )
            );

    /**
     * Built with the one-scope, one-slot factory rather than the constructor. Its identifier has
     * no tdm segment, unlike the others, so its id is component/scoreboard.
     */
    public static final ClientViewComponentType SCOREBOARD =
            ClientViewComponentType.of(
                    TaovArcade.id("component/scoreboard"),
                    CommonViewScopes.SCOREBOARD,
                    CommonViewSlots.SCOREBOARD
            );

    /**
     * The widest component: six scopes and eight slots, covering teams, roles, arena, blueprints,
     * deployment options and actors, in the order listed.
     */
    public static final ClientViewComponentType DEPLOYMENT =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/deployment"),
                    ViewScopes.of(
                            CommonViewScopes.TEAM_DIRECTORY,
                            CommonViewScopes.ROLE_CATALOG,
                            CommonViewScopes.ARENA,
                            CommonViewScopes.BLUEPRINT_CATALOG,
                            CommonViewScopes.DEPLOYMENT_OPTIONS,
                            CommonViewScopes.ACTORS
                    ),
                    List.of(
                            CommonViewSlots.LOCAL_PLAYER,
                            CommonViewSlots.TEAM_DIRECTORY,
                            CommonViewSlots.TEAM_POPULATION,
                            CommonViewSlots.ROLE_CATALOG,
                            CommonViewSlots.MATCH_ARENA,
                            CommonViewSlots.BLUEPRINT_CATALOG,
                            CommonViewSlots.DEPLOY_AREA_BLUEPRINT_OPTIONS,
                            CommonViewSlots.ACTOR_DIRECTORY
                    )
            );

    /**
     * Pairs the local mount and HUD marker scopes with the local player, local mount and boundary
     * status slots. Boundary status also appears in MATCH_STATUS, which is shown beside this
     * component.
     */
    public static final ClientViewComponentType COMBAT_HUD =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/combat_hud"),
                    ViewScopes.of(CommonViewScopes.LOCAL_MOUNT, CommonViewScopes.ACTOR_HUD_MARKERS),
                    List.of(
                            CommonViewSlots.LOCAL_PLAYER,
                            CommonViewSlots.LOCAL_MOUNT,
                            TdmViewSlots.BOUNDARY_STATUS
                    )
            );

    /**
     * Shown at the DEAD stage, with only the local player slot under the core scope.
     */
    public static final ClientViewComponentType RESPAWN =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/respawn"),
                    ViewScopes.of(CommonViewScopes.CORE),
                    List.of(
                            CommonViewSlots.LOCAL_PLAYER
                    )
            );

    /**
     * Shown for ENDING and CLOSED in place of the separate SCOREBOARD component, so it lists the
     * scoreboard slot itself together with the match summary.
     */
    public static final ClientViewComponentType RESULTS =
            new ClientViewComponentType(
                    TaovArcade.id("component/tdm/results"),
                    ViewScopes.of(CommonViewScopes.SCOREBOARD),
                    List.of(
                            CommonViewSlots.MATCH_SUMMARY,
                            CommonViewSlots.SCOREBOARD
                    )
            );

    /**
     * Holds constants only, so the private constructor keeps the class from being instantiated.
     */
    private TdmClientComponents() {
    }
}
