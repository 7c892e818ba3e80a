/*
 * Holds an arena's areas by id plus a tag index from each tag to the ids of the areas carrying it,
 * both in insertion order. addArea keeps the two maps in step: replacing an area removes the old
 * version's tags from the index before adding the new one's. areasWithTag reads through the index
 * and then resolves the latest area stored for each id.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.ArenaId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ArenaState {
    private final ArenaId arenaId;
    private final LinkedHashMap<ArenaAreaId, ArenaAreaState> areasById = new LinkedHashMap<>();
    private final LinkedHashMap<ArcadeTag, LinkedHashSet<ArenaAreaId>> areaIdsByTag = new LinkedHashMap<>();

    public ArenaState(ArenaId arenaId) {
        this.arenaId = Objects.requireNonNull(arenaId, "arenaId");
    }

    public static ArenaState empty(ArenaId arenaId) {
        return new ArenaState(arenaId);
    }

    public ArenaId arenaId() {
        return arenaId;
    }

    public void addArea(ArenaAreaState area) {
        Objects.requireNonNull(area, "area");
        ArenaAreaState previous = areasById.put(area.areaId(), area);
        if (previous != null) {
            removeTagIndexes(previous);
        }
        // Re-adding an area under the same id keeps its place in areasById but moves it to the end
        // of each tag's set.
        area.tags().forEach(tag -> areaIdsByTag.computeIfAbsent(tag, ignored -> new LinkedHashSet<>()).add(area.areaId()));
    }

    public Optional<ArenaAreaState> area(ArenaAreaId areaId) {
        return Optional.ofNullable(areasById.get(Objects.requireNonNull(areaId, "areaId")));
    }

    public List<ArenaAreaState> areasWithTag(ArcadeTag tag) {
        // An unknown tag gives an empty list; the default set is thrown away and never stored.
        Set<ArenaAreaId> areaIds = areaIdsByTag.getOrDefault(Objects.requireNonNull(tag, "tag"), new LinkedHashSet<>());
        ArrayList<ArenaAreaState> areas = new ArrayList<>(areaIds.size());
        areaIds.forEach(areaId -> areas.add(areasById.get(areaId)));
        return List.copyOf(areas);
    }

    public Map<ArenaAreaId, ArenaAreaState> areas() {
        return Collections.unmodifiableMap(areasById);
    }

    private void removeTagIndexes(ArenaAreaState area) {
        area.tags().forEach(tag -> {
            LinkedHashSet<ArenaAreaId> areaIds = areaIdsByTag.get(tag);
            if (areaIds == null) {
                return;
            }
            areaIds.remove(area.areaId());
            // An emptied tag set is removed, so the index holds only tags still in use.
            if (areaIds.isEmpty()) {
                areaIdsByTag.remove(tag);
            }
        });
    }
}
