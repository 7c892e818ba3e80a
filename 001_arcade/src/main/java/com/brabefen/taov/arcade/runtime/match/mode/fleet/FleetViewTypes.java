/*
 * Defines the fleet objectives view data type and its JSON codec, which turns a
 * FleetObjectivesView into a JsonObject and back; registerAll adds it to a ViewDataTypeRegistry.
 * Encoding writes one object per objective into an objectives array, and decoding reads that same
 * shape. The two methods must therefore change together whenever a field is added or renamed.
 */
package com.brabefen.taov.arcade.runtime.match.mode.fleet;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.view.ViewCodec;
import com.brabefen.taov.arcade.runtime.view.ViewDataType;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FleetViewTypes {
    public static final ViewDataType<FleetObjectivesView> OBJECTIVES =
            new ViewDataType<>(TaovArcade.id("view/fleet/objectives"), FleetObjectivesView.class, new ViewCodec<>() {
                @Override
                public JsonObject encode(FleetObjectivesView value) {
                    JsonObject data = new JsonObject();
                    JsonArray objectives = new JsonArray();
                    for (FleetObjectiveView objective : value.objectives()) {
                        JsonObject encoded = new JsonObject();
                        encoded.addProperty("actorId", objective.actorId().value());
                        encoded.addProperty("ownerTeamId", objective.ownerTeamId().value());
                        encoded.addProperty("status", objective.status().name());
                        JsonArray bodyIds = new JsonArray();
                        // Each UUID is stored in its canonical string form so that UUID.fromString
                        // in decode restores it exactly, in the same order as the objective's
                        // list.
                        objective.bodyIds().forEach(bodyId -> bodyIds.add(bodyId.toString()));
                        encoded.add("bodyIds", bodyIds);
                        objectives.add(encoded);
                    }
                    data.add("objectives", objectives);
                    return data;
                }

                @Override
                public FleetObjectivesView decode(JsonObject data) {
                    List<FleetObjectiveView> objectives = new ArrayList<>();
                    // A missing or non-array objectives field decodes to a view with no objectives
                    // instead of failing.
                    JsonArray encoded = data.has("objectives") && data.get("objectives").isJsonArray()
                            ? data.getAsJsonArray("objectives")
                            : new JsonArray();
                    for (JsonElement element : encoded) {
                        // Every element must be a JSON object, or getAsJsonObject throws. bodyIds
                        // may be absent and then decodes as empty. actorId, ownerTeamId and status
                        // are required: if one is missing, get returns null and the call on it
                        // throws, and a status name that is not a FleetObjectiveStatus constant
                        // makes valueOf throw.
                        JsonObject objective = element.getAsJsonObject();
                        List<UUID> bodyIds = new ArrayList<>();
                        if (objective.has("bodyIds") && objective.get("bodyIds").isJsonArray()) {
                            objective.getAsJsonArray("bodyIds")
                                    .forEach(id -> bodyIds.add(UUID.fromString(id.getAsString())));
                        }
                        objectives.add(new FleetObjectiveView(
                                ActorId.of(objective.get("actorId").getAsString()),
                                TeamId.of(objective.get("ownerTeamId").getAsString()),
                                FleetObjectiveStatus.valueOf(objective.get("status").getAsString()),
                                List.copyOf(bodyIds)
                        ));
                    }
                    return new FleetObjectivesView(objectives);
                }
            });

    private FleetViewTypes() {
    }

    /**
     * Adds OBJECTIVES, the one type this holder declares, to the given registry.
     */
    public static void registerAll(ViewDataTypeRegistry registry) {
        registry.register(OBJECTIVES);
    }
}
