/*
 * Checks whether an area may receive a blueprint by comparing their deploy: tags.
 */
package com.brabefen.taov.arcade.runtime.match.mode.common;

import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Set;

public final class DeployCompatibilityRules {
    public static final String DEPLOY_TAG_PREFIX = "deploy:";

    private DeployCompatibilityRules() {
    }

    public static boolean allows(Set<ArcadeTag> areaTags, Set<ArcadeTag> blueprintTags) {
        Set<ArcadeTag> required = deployTags(blueprintTags);
        // A blueprint without deploy: tags fits any area, even one with no tags.
        if (required.isEmpty()) {
            return true;
        }
        Set<ArcadeTag> provided = deployTags(areaTags);
        // One shared tag is enough; for example, a blueprint tagged {deploy:sea, deploy:air} fits
        // an area tagged deploy:air.
        return required.stream().anyMatch(provided::contains);
    }

    public static Set<ArcadeTag> deployTags(Set<ArcadeTag> tags) {
        // Null or empty input and null elements are tolerated and simply yield fewer tags.
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> deployTags = new LinkedHashSet<>();
        for (ArcadeTag tag : tags) {
            if (tag != null && isDeployCompatibilityTag(tag)) {
                deployTags.add(tag);
            }
        }
        return Set.copyOf(deployTags);
    }

    public static boolean isDeployCompatibilityTag(ArcadeTag tag) {
        return tag != null && tag.value().startsWith(DEPLOY_TAG_PREFIX);
    }
}
