/*
 * Collects the fixed tags that match logic checks on actors, areas and weapon fire, plus helpers
 * that build a team tag and recognise action tags. Some values carry an "arcade:" prefix, one uses
 * "mount:", and the rest are bare names.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;

public final class ArcadeMatchTags {
    public static final ArcadeTag DEPLOY_AREA = ArcadeTag.of("arcade:deploy_area");
    public static final ArcadeTag DEPLOY_ROOM = ArcadeTag.of("arcade:deploy_room");
    public static final ArcadeTag ACTION_AREA = ArcadeTag.of("arcade:action_area");
    public static final ArcadeTag CAPTURE_POINT = ArcadeTag.of("arcade:capture_point");
    public static final ArcadeTag TERRAIN_DAMAGE_DISABLED = ArcadeTag.of("arcade:terrain_damage_disabled");
    public static final ArcadeTag BODY_ONLY_RANGEFINDER = ArcadeTag.of("arcade:body_only_rangefinder");
    public static final ArcadeTag ACTOR_QUOTA = ArcadeTag.of("arcade:actor_quota");
    public static final ArcadeTag DESTROY_IN_WATER = ArcadeTag.of("arcade:destroy_in_water");
    public static final ArcadeTag DESTROY_ON_HIGH_SPEED_COLLISION = ArcadeTag.of("arcade:destroy_on_high_speed_collision");
    public static final ArcadeTag CLEAR_BODIES_BEFORE_EXPLOSION = ArcadeTag.of("arcade:clear_bodies_before_explosion");
    public static final ArcadeTag DRIVER_MOUNT = ArcadeTag.of("mount:driver");
    public static final ArcadeTag FIRE_SILENT = ArcadeTag.of("silent");
    public static final ArcadeTag FIRE_NOTIFY_TACTICAL_MAP = ArcadeTag.of("notifyTacticalMap");
    public static final ArcadeTag FIRE_NOTIFY_RADAR = ArcadeTag.of("notifyRadar");
    public static final ArcadeTag FIRE_NOTIFY_HUD = ArcadeTag.of("notifyHud");
    public static final ArcadeTag HIT_MARK_TARGET_SILENT = ArcadeTag.of("hitMarkTargetSilent");
    public static final ArcadeTag HIT_MARK_TARGET_TACTICAL_MAP = ArcadeTag.of("hitMarkTargetTacticalMap");
    public static final ArcadeTag HIT_MARK_TARGET_RADAR = ArcadeTag.of("hitMarkTargetRadar");
    public static final ArcadeTag HIT_MARK_TARGET_HUD = ArcadeTag.of("hitMarkTargetHud");
    /**
     * ActorHudMarkerProjection reads these two tags to mark enemy and friendly actors, and takes
     * an optional maxDistance from their parameters.
     */
    public static final ArcadeTag HUD_MARK_ENEMY = ArcadeTag.of("hudMarkEnemy");
    public static final ArcadeTag HUD_MARK_FRIENDLY = ArcadeTag.of("hudMarkFriendly");
    public static final ArcadeTag TARGETING_WARNING_HUD = ArcadeTag.of("arcade:targeting_warning_hud");
    public static final ArcadeTag ACOUSTIC_HANDLER = ArcadeTag.of("arcade:acoustic_handler");

    private ArcadeMatchTags() {
    }

    /**
     * Produces the "team:" form that ActorTeamAccessRules parses; for example, team id red gives
     * "team:red".
     */
    public static ArcadeTag team(TeamId teamId) {
        return ArcadeTag.of("team:" + Objects.requireNonNull(teamId, "teamId").value());
    }

    /**
     * Only the prefix is checked, so any value starting with "action:" counts, and a null tag
     * throws.
     */
    public static boolean isActionCapability(ArcadeTag tag) {
        return Objects.requireNonNull(tag, "tag").value().startsWith("action:");
    }
}
