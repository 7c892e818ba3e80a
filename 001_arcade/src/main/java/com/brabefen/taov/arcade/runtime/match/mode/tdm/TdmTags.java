/*
 * Gives the team deathmatch mode its own names for shared match tags. Each constant is the same
 * ArcadeTag object as the ArcadeMatchTags field of the same name, so code that uses either class
 * sees identical tags, and team delegates to the shared per-team tag.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.Objects;

public final class TdmTags {
    public static final ArcadeTag DEPLOY_AREA = ArcadeMatchTags.DEPLOY_AREA;
    public static final ArcadeTag DEPLOY_ROOM = ArcadeMatchTags.DEPLOY_ROOM;
    public static final ArcadeTag ACTION_AREA = ArcadeMatchTags.ACTION_AREA;

    public static final ArcadeTag DRIVER_MOUNT = ArcadeMatchTags.DRIVER_MOUNT;

    public static final ArcadeTag FIRE_SILENT = ArcadeMatchTags.FIRE_SILENT;

    public static final ArcadeTag FIRE_NOTIFY_TACTICAL_MAP = ArcadeMatchTags.FIRE_NOTIFY_TACTICAL_MAP;

    public static final ArcadeTag FIRE_NOTIFY_RADAR = ArcadeMatchTags.FIRE_NOTIFY_RADAR;

    public static final ArcadeTag FIRE_NOTIFY_HUD = ArcadeMatchTags.FIRE_NOTIFY_HUD;

    public static final ArcadeTag HIT_MARK_TARGET_SILENT = ArcadeMatchTags.HIT_MARK_TARGET_SILENT;

    public static final ArcadeTag HIT_MARK_TARGET_TACTICAL_MAP = ArcadeMatchTags.HIT_MARK_TARGET_TACTICAL_MAP;

    public static final ArcadeTag HIT_MARK_TARGET_RADAR = ArcadeMatchTags.HIT_MARK_TARGET_RADAR;

    public static final ArcadeTag HIT_MARK_TARGET_HUD = ArcadeMatchTags.HIT_MARK_TARGET_HUD;


    /**
     * Private constructor, because the class only holds static constants and a static helper.
     */
    private TdmTags() {
    }

    /**
     * A null teamId fails here with a NullPointerException whose message is "teamId", before
     * ArcadeMatchTags.team is reached.
     */
    public static ArcadeTag team(TeamId teamId) {
        return ArcadeMatchTags.team(Objects.requireNonNull(teamId, "teamId"));
    }

}
