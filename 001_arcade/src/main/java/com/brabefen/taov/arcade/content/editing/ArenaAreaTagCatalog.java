package com.brabefen.taov.arcade.content.editing;

import com.brabefen.taov.arcade.runtime.arcade.DeployRotationTags;
import com.brabefen.taov.arcade.runtime.match.mode.common.ArcadeMatchTags;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The area tags the runtime reads, grouped for the arena editor's tag picker. Team tags
 * ("team:<id>") depend on the match config and are typed into the picker's text field.
 */
public final class ArenaAreaTagCatalog {
    private static final Map<String, List<String>> TAGS = new LinkedHashMap<>();

    static {
        TAGS.put("area", values(ArcadeMatchTags.DEPLOY_AREA, ArcadeMatchTags.DEPLOY_ROOM,
                ArcadeMatchTags.ACTION_AREA, ArcadeMatchTags.CAPTURE_POINT));
        TAGS.put("deploy_yaw", values(DeployRotationTags.Y_90, DeployRotationTags.Y_180, DeployRotationTags.Y_270));
    }

    private ArenaAreaTagCatalog() {
    }

    public static List<String> categories() {
        return List.copyOf(TAGS.keySet());
    }

    /** An unknown or null category has no tags. */
    public static List<String> tags(String category) {
        return category == null ? List.of() : TAGS.getOrDefault(category, List.of());
    }

    private static List<String> values(ArcadeTag... tags) {
        return Stream.of(tags).map(ArcadeTag::value).toList();
    }
}
