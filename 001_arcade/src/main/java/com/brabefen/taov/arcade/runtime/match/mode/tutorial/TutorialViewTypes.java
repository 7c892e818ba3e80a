/*
 * Converts the tutorial client state view to and from Gson JSON objects and exposes that codec as
 * one view data type, CLIENT_STATE, which registerAll adds to a view registry. Encoding walks the
 * view from the top: the state fields, then each objective and marker, and each of those encodes
 * its nested TutorialText through the same helper. Decoding walks the same path back. Enum fields
 * travel as their constant names and are read back with valueOf, so renaming a constant breaks
 * payloads that still use the old name. Optional values are written only when present and read
 * back as empty when their key is absent.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.state.WorldPose;
import com.brabefen.taov.arcade.runtime.view.ViewCodec;
import com.brabefen.taov.arcade.runtime.view.ViewDataType;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class TutorialViewTypes {
    /**
     * Binds the namespaced id view/tutorial/client_state, the view class and the codec below into
     * the single type this class registers.
     */
    public static final ViewDataType<TutorialClientStateView> CLIENT_STATE =
        new ViewDataType<>(
            TaovArcade.id("view/tutorial/client_state"),
            TutorialClientStateView.class,
            new ViewCodec<>() {
                @Override
                public JsonObject encode(TutorialClientStateView value) {
                    JsonObject root = new JsonObject();
                    root.addProperty("tutorialId", value.tutorialId().value());
                    root.addProperty("sceneId", value.sceneId());
                    root.addProperty("stageId", value.stageId());
                    // Stored as the enum constant name, which decode parses with
                    // TutorialRunStatus.valueOf; an unknown name there throws
                    // IllegalArgumentException.
                    root.addProperty("runStatus", value.runStatus().name());
                    root.addProperty("message", value.message());

                    JsonArray objectives = new JsonArray();
                    // Each objective and marker becomes its own JSON object in an array, keeping
                    // list order so decode rebuilds the lists in the same order.
                    value.objectives().forEach(objective -> objectives.add(encodeObjective(objective)));
                    root.add("objectives", objectives);

                    JsonArray markers = new JsonArray();
                    value.markers().forEach(marker -> markers.add(encodeMarker(marker)));
                    root.add("markers", markers);
                    return root;
                }

                @Override
                public TutorialClientStateView decode(JsonObject data) {
                    List<TutorialClientStateView.ObjectiveView> objectives = new ArrayList<>();
                    // Unlike message, the objectives and markers arrays have no fallback, so a
                    // payload without them fails here instead of decoding to empty lists.
                    for (JsonElement element : data.getAsJsonArray("objectives")) {
                        objectives.add(decodeObjective(element.getAsJsonObject()));
                    }

                    List<TutorialClientStateView.MarkerView> markers = new ArrayList<>();
                    for (JsonElement element : data.getAsJsonArray("markers")) {
                        markers.add(decodeMarker(element.getAsJsonObject()));
                    }

                    // Values are read in the record's constructor order; a missing message decodes
                    // to the empty string, while the tutorial id, scene, stage and run status keys
                    // must be present.
                    return new TutorialClientStateView(
                        TutorialId.of(data.get("tutorialId").getAsString()),
                        data.get("sceneId").getAsString(),
                        data.get("stageId").getAsString(),
                        TutorialRunStatus.valueOf(data.get("runStatus").getAsString()),
                        data.has("message") ? data.get("message").getAsString() : "",
                        objectives,
                        markers
                    );
                }
            }
        );

    private TutorialViewTypes() {
    }

    /**
     * Adds CLIENT_STATE, the only type declared here, to the given registry.
     */
    public static void registerAll(ViewDataTypeRegistry registry) {
        registry.register(CLIENT_STATE);
    }

    private static JsonObject encodeObjective(TutorialClientStateView.ObjectiveView objective) {
        JsonObject data = new JsonObject();
        data.addProperty("id", objective.id());
        data.add("presentation", encodeText(objective.presentation()));
        // An empty iconId is left out rather than written as null, and decodeObjective reads the
        // missing key back as Optional.empty().
        objective.iconId().ifPresent(iconId -> data.addProperty("iconId", iconId));
        data.addProperty("status", objective.status().name());
        return data;
    }

    /**
     * Rebuilds an objective from the keys encodeObjective writes; id, presentation and status must
     * be present, and only iconId may be missing.
     */
    private static TutorialClientStateView.ObjectiveView decodeObjective(JsonObject data) {
        return new TutorialClientStateView.ObjectiveView(
            data.get("id").getAsString(),
            decodeText(data.getAsJsonObject("presentation")),
            data.has("iconId") ? Optional.of(data.get("iconId").getAsString()) : Optional.empty(),
            TutorialObjectiveStatus.valueOf(data.get("status").getAsString())
        );
    }

    private static JsonObject encodeMarker(TutorialClientStateView.MarkerView marker) {
        JsonObject data = new JsonObject();
        data.addProperty("id", marker.id());
        data.addProperty("kind", marker.kind().name());
        data.addProperty("visible", marker.visible());
        data.addProperty("status", marker.status().name());
        data.add("text", encodeText(marker.text()));
        // The pose becomes a nested object holding levelId and x, y, z, written only when the
        // marker has one.
        marker.worldPose().ifPresent(pose -> {
            JsonObject encoded = new JsonObject();
            encoded.addProperty("levelId", pose.levelId());
            encoded.addProperty("x", pose.x());
            encoded.addProperty("y", pose.y());
            encoded.addProperty("z", pose.z());
            data.add("worldPose", encoded);
        });
        JsonArray bodies = new JsonArray();
        // Body ids go out as canonical 36-character UUID strings, which decodeMarker parses back
        // with UUID.fromString.
        marker.bodyIds().forEach(bodyId -> bodies.add(bodyId.toString()));
        data.add("bodyIds", bodies);
        return data;
    }

    /**
     * Accepts a missing worldPose or bodyIds, giving an empty pose or an empty body list, but id,
     * kind, visible, status and text must be present.
     */
    private static TutorialClientStateView.MarkerView decodeMarker(JsonObject data) {
        Optional<WorldPose> pose = Optional.empty();
        if (data.has("worldPose")) {
            JsonObject encoded = data.getAsJsonObject("worldPose");
            pose = Optional.of(new WorldPose(
                encoded.get("levelId").getAsString(),
                encoded.get("x").getAsDouble(),
                encoded.get("y").getAsDouble(),
                encoded.get("z").getAsDouble()
            ));
        }
        List<UUID> bodies = new ArrayList<>();
        if (data.has("bodyIds")) {
            for (JsonElement element : data.getAsJsonArray("bodyIds")) {
                bodies.add(UUID.fromString(element.getAsString()));
            }
        }
        return new TutorialClientStateView.MarkerView(
            data.get("id").getAsString(),
            TutorialMarkerDefinition.Kind.valueOf(data.get("kind").getAsString()),
            data.get("visible").getAsBoolean(),
            TutorialObjectiveStatus.valueOf(data.get("status").getAsString()),
            decodeText(data.getAsJsonObject("text")),
            pose,
            bodies
        );
    }

    /**
     * Writes translate and fallback only when present and always writes args; for example, a text
     * with only the fallback Jump and no arguments becomes an object holding fallback Jump and an
     * empty args array.
     */
    private static JsonObject encodeText(TutorialText text) {
        JsonObject data = new JsonObject();
        text.translate().ifPresent(value -> data.addProperty("translate", value));
        text.fallback().ifPresent(value -> data.addProperty("fallback", value));
        JsonArray args = new JsonArray();
        // Each argument is added as a JSON string through the String overload of JsonArray.add.
        text.args().forEach(args::add);
        data.add("args", args);
        return data;
    }

    /**
     * Does the reverse of encodeText: an absent translate or fallback key gives an empty optional,
     * and an absent args array gives an empty list.
     */
    private static TutorialText decodeText(JsonObject data) {
        List<String> args = new ArrayList<>();
        if (data.has("args")) {
            for (JsonElement element : data.getAsJsonArray("args")) {
                args.add(element.getAsString());
            }
        }
        // List.copyOf hands the arguments over as an unmodifiable list.
        return new TutorialText(
            data.has("translate") ? Optional.of(data.get("translate").getAsString()) : Optional.empty(),
            data.has("fallback") ? Optional.of(data.get("fallback").getAsString()) : Optional.empty(),
            List.copyOf(args)
        );
    }
}
