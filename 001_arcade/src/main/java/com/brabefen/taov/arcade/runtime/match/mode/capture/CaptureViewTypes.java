/*
 * Defines the capture-points view data type and registers it with a view data type registry. Its
 * codec turns the view into a JSON object with a "points" array, one object per point, and decodes
 * that object back. Decoding reads the same field names that encoding writes. A missing or
 * non-array "points" or "playersByTeam" decodes as empty.
 */
package com.brabefen.taov.arcade.runtime.match.mode.capture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.view.ViewCodec;
import com.brabefen.taov.arcade.runtime.view.ViewDataType;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CaptureViewTypes {
    /**
     * The field names written in encode are the ones decode reads, so renaming a key on one side
     * alone breaks the round trip.
     */
    public static final ViewDataType<CapturePointsView> CAPTURE_POINTS = new ViewDataType<>(
        TaovArcade.id("view/capture/points"),
        CapturePointsView.class,
        new ViewCodec<>() {
            @Override
            public JsonObject encode(CapturePointsView value) {
                JsonObject data = new JsonObject();
                JsonArray points = new JsonArray();
                value.points().forEach(point -> {
                    JsonObject encoded = new JsonObject();
                    encoded.addProperty("areaId", point.areaId().value());
                    encoded.addProperty("displayLabel", point.displayLabel());
                    // An empty optional leaves its key out rather than writing null, and decode
                    // uses has() to restore Optional.empty().
                    point.ownerTeamId().ifPresent(teamId -> encoded.addProperty("ownerTeamId", teamId.value()));
                    point.progressTeamId().ifPresent(teamId -> encoded.addProperty("progressTeamId", teamId.value()));
                    encoded.addProperty("progress", point.progress());
                    encoded.addProperty("contested", point.contested());
                    JsonArray players = new JsonArray();
                    // The per-team map becomes an array of objects, not a JSON object, and each
                    // entry carries the team id string and its count.
                    point.playersByTeam().forEach((teamId, count) -> {
                        JsonObject entry = new JsonObject();
                        entry.addProperty("teamId", teamId.value());
                        entry.addProperty("count", count);
                        players.add(entry);
                    });
                    encoded.add("playersByTeam", players);
                    points.add(encoded);
                });
                data.add("points", points);
                return data;
            }

            @Override
            public CapturePointsView decode(JsonObject data) {
                ArrayList<CapturePointView> points = new ArrayList<>();
                // A missing or non-array "points" decodes to an empty list instead of failing.
                JsonArray array = data.has("points") && data.get("points").isJsonArray()
                    ? data.getAsJsonArray("points")
                    : new JsonArray();
                array.forEach(element -> {
                    JsonObject point = element.getAsJsonObject();
                    Map<TeamId, Integer> playersByTeam = new LinkedHashMap<>();
                    JsonArray players = point.has("playersByTeam") && point.get("playersByTeam").isJsonArray()
                        ? point.getAsJsonArray("playersByTeam")
                        : new JsonArray();
                    players.forEach(playerElement -> {
                        JsonObject player = playerElement.getAsJsonObject();
                        // Entries go into the LinkedHashMap in array order, and a repeated teamId
                        // keeps the later count.
                        playersByTeam.put(TeamId.of(player.get("teamId").getAsString()), player.get("count").getAsInt());
                    });
                    // An absent "contested" reads as false, while "areaId", "displayLabel" and
                    // "progress" are required: if one is absent, get returns null and the read
                    // throws. Map.copyOf gives the view an unmodifiable map and does not promise
                    // to keep the LinkedHashMap's order.
                    points.add(new CapturePointView(
                        ArenaAreaId.of(point.get("areaId").getAsString()),
                        point.get("displayLabel").getAsString(),
                        point.has("ownerTeamId") ? Optional.of(TeamId.of(point.get("ownerTeamId").getAsString())) : Optional.empty(),
                        point.has("progressTeamId") ? Optional.of(TeamId.of(point.get("progressTeamId").getAsString())) : Optional.empty(),
                        point.get("progress").getAsDouble(),
                        point.has("contested") && point.get("contested").getAsBoolean(),
                        Map.copyOf(playersByTeam)
                    ));
                });
                return new CapturePointsView(points);
            }
        }
    );

    private CaptureViewTypes() {
    }

    /**
     * Adds the one capture-points type to the given registry.
     */
    public static void registerAll(ViewDataTypeRegistry registry) {
        registry.register(CAPTURE_POINTS);
    }
}
