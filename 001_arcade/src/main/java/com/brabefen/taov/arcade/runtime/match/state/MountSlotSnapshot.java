/*
 * Describes one mount slot by its id, its tags, an optional occupant and an optional local
 * position. The canonical constructor turns null Optionals into empty ones and copies the tags
 * into an unmodifiable set that rejects null elements. The empty and occupied factories fix the
 * occupant state, and the occupied factories demand a non-null player. MountSnapshot uses
 * isAvailable and hasAllTags to find free slots that carry the required tags.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public record MountSlotSnapshot(
        MountId mountId,
        Set<ArcadeTag> tags,
        Optional<UUID> occupantPlayerId,
        Optional<MountLocalPosition> localPosition
) {
    public MountSlotSnapshot {
        Objects.requireNonNull(mountId, "mountId");
        tags = copyTags(tags);
        // A null occupant Optional is treated as unoccupied, so isAvailable can call isEmpty
        // without a null check.
        occupantPlayerId = occupantPlayerId == null ? Optional.empty() : occupantPlayerId;
        localPosition = localPosition == null ? Optional.empty() : localPosition;
    }

    public MountSlotSnapshot(
            MountId mountId,
            Set<ArcadeTag> tags,
            Optional<UUID> occupantPlayerId) {
        this(mountId, tags, occupantPlayerId, Optional.empty());
    }

    /**
     * Unlike occupied, a null player here produces an available slot instead of throwing.
     */
    public MountSlotSnapshot(
            MountId mountId,
            Set<ArcadeTag> tags,
            UUID occupantPlayerId) {
        this(mountId, tags, Optional.ofNullable(occupantPlayerId));
    }

    public static MountSlotSnapshot empty(
            MountId mountId,
            Set<ArcadeTag> tags) {
        return new MountSlotSnapshot(mountId, tags, Optional.empty());
    }

    public static MountSlotSnapshot empty(
            MountId mountId,
            Set<ArcadeTag> tags,
            MountLocalPosition localPosition) {
        return new MountSlotSnapshot(mountId, tags, Optional.empty(), Optional.ofNullable(localPosition));
    }

    public static MountSlotSnapshot occupied(
            MountId mountId,
            Set<ArcadeTag> tags,
            UUID occupantPlayerId) {
        return new MountSlotSnapshot(
                mountId,
                tags,
                Optional.of(Objects.requireNonNull(occupantPlayerId, "occupantPlayerId"))
        );
    }

    public static MountSlotSnapshot occupied(
            MountId mountId,
            Set<ArcadeTag> tags,
            UUID occupantPlayerId,
            MountLocalPosition localPosition) {
        return new MountSlotSnapshot(
                mountId,
                tags,
                Optional.of(Objects.requireNonNull(occupantPlayerId, "occupantPlayerId")),
                Optional.ofNullable(localPosition)
        );
    }

    public boolean isAvailable() {
        return occupantPlayerId.isEmpty();
    }

    /**
     * The required set goes through copyTags, so a null or empty set matches any slot, while a
     * null element throws. With slot tags {A, B}, the required set {A} gives true and {A, C} gives
     * false.
     */
    public boolean hasAllTags(Set<ArcadeTag> requiredTags) {
        return tags.containsAll(copyTags(requiredTags));
    }

    /**
     * Null or empty input yields the shared Set.of(). Otherwise each element is checked so that a
     * null fails with the message "tag", and the result is unmodifiable.
     */
    private static Set<ArcadeTag> copyTags(Set<ArcadeTag> tags) {
        if (tags == null || tags.isEmpty()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> copy = new LinkedHashSet<>();
        tags.forEach(tag -> copy.add(Objects.requireNonNull(tag, "tag")));
        return Set.copyOf(copy);
    }
}
