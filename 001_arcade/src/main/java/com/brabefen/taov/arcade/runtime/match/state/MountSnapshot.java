/*
 * Holds an immutable list of mount slots and answers queries over it. The constructor turns a null
 * list into an empty one and copies it, so later changes to the caller's list are not seen.
 * Queries stream over the slots in list order.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public record MountSnapshot(
        List<MountSlotSnapshot> slots
) {
    public MountSnapshot {
        slots = slots == null ? List.of() : List.copyOf(slots);
        slots.forEach(slot -> Objects.requireNonNull(slot, "slot"));
    }

    public static MountSnapshot empty() {
        return new MountSnapshot(List.of());
    }

    public static MountSnapshot occupied(MountId mountId, UUID playerId, Set<ArcadeTag> tags) {
        return new MountSnapshot(List.of(MountSlotSnapshot.occupied(mountId, tags, playerId)));
    }

    /**
     * Empty means nobody is mounted, not that there are no slots: a snapshot with three free slots
     * is empty.
     */
    public boolean isEmpty() {
        return mountedPlayers().isEmpty();
    }

    /**
     * If several slots share an id, only the first in list order is returned, so hasAvailableSlot
     * checks only that slot.
     */
    public Optional<MountSlotSnapshot> slot(MountId mountId) {
        Objects.requireNonNull(mountId, "mountId");
        return slots.stream()
                .filter(slot -> slot.mountId().equals(mountId))
                .findFirst();
    }

    public boolean hasAvailableSlot(MountId mountId) {
        return slot(mountId)
                .filter(MountSlotSnapshot::isAvailable)
                .isPresent();
    }

    /**
     * A null requirement is treated as no tags, so any free slot matches.
     */
    public boolean hasAvailableSlotWithTags(Set<ArcadeTag> requiredTags) {
        Set<ArcadeTag> tags = requiredTags == null ? Set.of() : Set.copyOf(requiredTags);
        return slots.stream()
                .anyMatch(slot -> slot.isAvailable() && slot.hasAllTags(tags));
    }

    /**
     * The result is an unmodifiable set, so a player seated in two slots appears once.
     */
    public Set<UUID> mountedPlayers() {
        return slots.stream()
                .map(MountSlotSnapshot::occupantPlayerId)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toUnmodifiableSet());
    }
}
