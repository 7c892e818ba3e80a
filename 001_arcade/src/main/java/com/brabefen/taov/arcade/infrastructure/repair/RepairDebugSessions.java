/*
 * Keeps, for each player UUID, the set of repair debug layers that player has turned on, edited
 * through raw layer names from commands. enable, disable and only accept a layer id or "all"; for
 * anything else they return false and change nothing. A player with no entry has debugging off,
 * and the map never holds an empty set: disable drops the entry once its last layer is removed,
 * and every other writer stores at least one layer.
 */
package com.brabefen.taov.arcade.infrastructure.repair;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class RepairDebugSessions {

    /**
     * A missing key means debugging is off for that player.
     */
    private final Map<UUID, EnumSet<RepairDebugLayer>> layersByPlayer = new HashMap<>();

    public boolean active(UUID playerId) {
        return !layers(playerId).isEmpty();
    }

    public EnumSet<RepairDebugLayer> layers(UUID playerId) {
        EnumSet<RepairDebugLayer> layers = layersByPlayer.get(playerId);
        // Returns a copy so that callers cannot change the stored selection.
        return layers == null ? EnumSet.noneOf(RepairDebugLayer.class) : EnumSet.copyOf(layers);
    }

    public String status(UUID playerId) {
        EnumSet<RepairDebugLayer> layers = layers(playerId);
        if (layers.isEmpty()) {
            return "off";
        }
        // EnumSet iterates in declaration order, so the defaults print as
        // "ray,range,body,eligible,reject" whatever order they were enabled in.
        return layers.stream()
                .map(RepairDebugLayer::id)
                .collect(Collectors.joining(","));
    }

    public boolean has(UUID playerId, RepairDebugLayer layer) {
        return layersByPlayer.getOrDefault(playerId, EnumSet.noneOf(RepairDebugLayer.class)).contains(layer);
    }

    public boolean enable(UUID playerId, String layerName) {
        Optional<RepairDebugLayer> layer = RepairDebugLayer.parse(layerName);
        // A null name fails both checks, because parse gives empty and isAll(null) is false, so it
        // is rejected.
        if (layer.isEmpty() && !RepairDebugLayer.isAll(layerName)) {
            return false;
        }
        // Adds to the player's existing layers instead of replacing them; "all" adds all eight.
        EnumSet<RepairDebugLayer> layers = layersByPlayer.computeIfAbsent(playerId, ignored -> EnumSet.noneOf(RepairDebugLayer.class));
        if (RepairDebugLayer.isAll(layerName)) {
            layers.addAll(EnumSet.allOf(RepairDebugLayer.class));
        } else {
            layers.add(layer.orElseThrow());
        }
        return true;
    }

    public boolean disable(UUID playerId, String layerName) {
        Optional<RepairDebugLayer> layer = RepairDebugLayer.parse(layerName);
        if (layer.isEmpty() && !RepairDebugLayer.isAll(layerName)) {
            return false;
        }
        if (RepairDebugLayer.isAll(layerName)) {
            // "all" removes the whole entry, exactly as clear does.
            clear(playerId);
            return true;
        }
        EnumSet<RepairDebugLayer> layers = layersByPlayer.get(playerId);
        // A valid name still returns true for a player with no entry, even though nothing changes.
        if (layers != null) {
            layers.remove(layer.orElseThrow());
            if (layers.isEmpty()) {
                layersByPlayer.remove(playerId);
            }
        }
        return true;
    }

    public void defaults(UUID playerId) {
        // Replaces any current selection with a fresh mutable set of the five default layers, so
        // later enable and disable calls can edit it.
        layersByPlayer.put(playerId, EnumSet.copyOf(RepairDebugLayer.DEFAULTS));
    }

    public boolean only(UUID playerId, String layerName) {
        Optional<RepairDebugLayer> layer = RepairDebugLayer.parse(layerName);
        if (layer.isEmpty() && !RepairDebugLayer.isAll(layerName)) {
            return false;
        }
        if (RepairDebugLayer.isAll(layerName)) {
            // Unlike enable, this replaces the whole set rather than adding to it.
            layersByPlayer.put(playerId, EnumSet.allOf(RepairDebugLayer.class));
        } else {
            layersByPlayer.put(playerId, EnumSet.of(layer.orElseThrow()));
        }
        return true;
    }

    public void clear(UUID playerId) {
        layersByPlayer.remove(playerId);
    }
}
