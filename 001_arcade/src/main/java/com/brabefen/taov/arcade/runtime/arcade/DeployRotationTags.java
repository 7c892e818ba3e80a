/*
 * Turns deploy yaw tags into rotations about the Y axis and combines them. At most one of the
 * three yaw tags may be present in a set: validationError reports a conflict as a message, while
 * rotation throws on it. No yaw tag means the identity rotation. compose rotates the body
 * orientation by the area's yaw, then undoes the blueprint's own yaw.
 */
package com.brabefen.taov.arcade.runtime.arcade;

import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

public final class DeployRotationTags {
    public static final ArcadeTag Y_90 = ArcadeTag.of("taov_arcade:y_90");
    public static final ArcadeTag Y_180 = ArcadeTag.of("taov_arcade:y_180");
    public static final ArcadeTag Y_270 = ArcadeTag.of("taov_arcade:y_270");

    private DeployRotationTags() {
    }

    public static Optional<String> validationError(Set<ArcadeTag> tags) {
        // The tag list is built twice when a conflict occurs, once for the count and once for the
        // message text.
        return rotationTags(tags).size() > 1
                ? Optional.of("has more than one deploy yaw tag: " + rotationTags(tags))
                : Optional.empty();
    }

    public static Quaterniond rotation(Set<ArcadeTag> tags) {
        List<ArcadeTag> rotations = rotationTags(tags);
        if (rotations.size() > 1) {
            throw new IllegalArgumentException("more than one deploy yaw tag: " + rotations);
        }
        if (rotations.isEmpty()) {
            return new Quaterniond();
        }
        if (rotations.getFirst().equals(Y_90)) {
            return new Quaterniond().rotateY(Math.PI * 0.5D);
        }
        if (rotations.getFirst().equals(Y_180)) {
            return new Quaterniond().rotateY(Math.PI);
        }
        // Only Y_270 can remain at this point, a three-quarter turn.
        return new Quaterniond().rotateY(Math.PI * 1.5D);
    }

    /**
     * For example, an area tagged Y_90 and a blueprint tagged Y_90 cancel out, leaving the body
     * orientation unchanged.
     */
    public static Quaterniond compose(Quaterniondc bodyOrientation, Set<ArcadeTag> areaTags, Set<ArcadeTag> blueprintTags) {
        return new Quaterniond(Objects.requireNonNull(bodyOrientation, "bodyOrientation"))
                .mul(rotation(areaTags))
                .mul(rotation(blueprintTags).invert());
    }

    private static List<ArcadeTag> rotationTags(Set<ArcadeTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        // Tags are checked in a fixed order, so results and messages list Y_90, Y_180, Y_270
        // whatever the set's iteration order.
        ArrayList<ArcadeTag> found = new ArrayList<>(3);
        if (tags.contains(Y_90)) {
            found.add(Y_90);
        }
        if (tags.contains(Y_180)) {
            found.add(Y_180);
        }
        if (tags.contains(Y_270)) {
            found.add(Y_270);
        }
        return List.copyOf(found);
    }
}
