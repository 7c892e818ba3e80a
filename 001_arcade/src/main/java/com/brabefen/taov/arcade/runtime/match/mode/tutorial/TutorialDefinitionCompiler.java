/*
 * Turns one tutorial JSON object into a TutorialDefinition in a fixed order: root fields and
 * schema version, the marker table, scenes with their stages and objectives, then a dataflow check
 * over the finished definition. Action and objective payloads are decoded by the two type
 * registries. Failures raised here are TutorialDefinitionExceptions carrying a JSON path such as
 * "$.scenes[0].stages[1].objectives[2].markerId". A fresh ParseIds per compile call tracks ids
 * across the whole document, so scene, stage and objective ids must be unique tutorial-wide, not
 * just within their parent.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** 严格编译公共结构，并把 payload 交给注册类型。 */
public final class TutorialDefinitionCompiler {
    private final TutorialTypeRegistry<TutorialAction> actions;
    private final TutorialTypeRegistry<TutorialObjective> objectives;

    public TutorialDefinitionCompiler(
            TutorialTypeRegistry<TutorialAction> actions,
            TutorialTypeRegistry<TutorialObjective> objectives
    ) {
        this.actions = Objects.requireNonNull(actions, "actions");
        this.objectives = Objects.requireNonNull(objectives, "objectives");
        // Construction fails unless both registries report frozen(), so this check happens once,
        // before any compile call.
        if (!actions.frozen() || !objectives.frozen()) {
            throw new IllegalArgumentException("tutorial type registries must be frozen before compilation");
        }
    }

    public TutorialDefinition compile(JsonObject root) {
        Objects.requireNonNull(root, "root");
        // Lists the allowed root keys. schemaVersion, id and scenes are then read as required;
        // markers and closeAfterTicks are optional.
        TutorialJson.requireOnly(root, "$", "schemaVersion", "id", "closeAfterTicks", "markers", "scenes");
        int schemaVersion = TutorialJson.requiredInt(root, "schemaVersion", "$");
        // Only version 1 is accepted; for example, 2 fails at "$.schemaVersion".
        if (schemaVersion != 1) {
            throw new TutorialDefinitionException("$.schemaVersion", "unsupported schema version " + schemaVersion);
        }
        TutorialId id;
        // TutorialId.of signals a bad id with IllegalArgumentException; rewrapping it attaches the
        // "$.id" path to the same message.
        try {
            id = TutorialId.of(TutorialJson.requiredString(root, "id", "$"));
        } catch (IllegalArgumentException exception) {
            throw new TutorialDefinitionException("$.id", exception.getMessage());
        }
        // Markers are compiled before scenes because each objective's markerId is checked against
        // this map while its stage is parsed.
        Map<String, TutorialMarkerDefinition> markers = markers(root);
        ParseIds ids = new ParseIds();
        List<TutorialDefinition.Scene> scenes = scenes(root, markers, ids);
        TutorialDefinition definition = new TutorialDefinition(
                id,
                TutorialJson.optionalLong(root, "closeAfterTicks", 100L, 0L, "$"),
                markers,
                scenes
        );
        // The dataflow check needs the complete definition, so it runs last, after the
        // constructors have enforced structure.
        validateDataflow(definition);
        return definition;
    }

    private Map<String, TutorialMarkerDefinition> markers(JsonObject root) {
        JsonArray array = TutorialJson.optionalArray(root, "markers", "$");
        var result = new LinkedHashMap<String, TutorialMarkerDefinition>();
        for (int index = 0; index < array.size(); index++) {
            String path = "$.markers[" + index + "]";
            JsonObject object = TutorialJson.objectAt(array, index, "$.markers");
            TutorialJson.requireOnly(object, path, "id", "kind", "anchor", "text");
            String id = TutorialJson.requiredString(object, "id", path);
            TutorialMarkerDefinition.Kind kind;
            try {
                // The kind name is uppercased with Locale.ROOT before valueOf. Any letter case of
                // a Kind constant is therefore accepted, and the result does not depend on the
                // default locale.
                kind = TutorialMarkerDefinition.Kind.valueOf(TutorialJson.requiredString(object, "kind", path).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new TutorialDefinitionException(path + ".kind", "unknown marker kind");
            }
            JsonObject anchorObject = TutorialJson.requiredObject(object, "anchor", path);
            TutorialMarkerDefinition.Anchor anchor;
            // The anchor must hold exactly one of areaId or actorBinding; both or neither reaches
            // the else branch. Each branch passes only its own key to requireOnly.
            if (anchorObject.has("areaId") && !anchorObject.has("actorBinding")) {
                TutorialJson.requireOnly(anchorObject, path + ".anchor", "areaId");
                anchor = new TutorialMarkerDefinition.AreaAnchor(ArenaAreaId.of(TutorialJson.requiredString(anchorObject, "areaId", path + ".anchor")));
            } else if (anchorObject.has("actorBinding") && !anchorObject.has("areaId")) {
                TutorialJson.requireOnly(anchorObject, path + ".anchor", "actorBinding");
                anchor = new TutorialMarkerDefinition.ActorAnchor(TutorialJson.requiredString(anchorObject, "actorBinding", path + ".anchor"));
            } else {
                throw new TutorialDefinitionException(path + ".anchor", "requires exactly one of areaId or actorBinding");
            }
            TutorialText text = TutorialJson.text(TutorialJson.requiredObject(object, "text", path), path + ".text");
            // A repeated marker id fails at the later entry: a second "door" at index 3 reports
            // "$.markers[3].id".
            if (result.putIfAbsent(id, new TutorialMarkerDefinition(id, kind, anchor, text)) != null) {
                throw new TutorialDefinitionException(path + ".id", "duplicate marker id " + id);
            }
        }
        return result;
    }

    private List<TutorialDefinition.Scene> scenes(JsonObject root, Map<String, TutorialMarkerDefinition> markers, ParseIds ids) {
        JsonArray array = TutorialJson.requiredArray(root, "scenes", "$");
        // An empty scenes array fails here with a path, before the constructors could reject it
        // with a pathless message.
        if (array.isEmpty()) throw new TutorialDefinitionException("$.scenes", "requires at least one scene");
        var result = new ArrayList<TutorialDefinition.Scene>();
        for (int index = 0; index < array.size(); index++) {
            String path = "$.scenes[" + index + "]";
            JsonObject object = TutorialJson.objectAt(array, index, "$.scenes");
            TutorialJson.requireOnly(object, path, "id", "onEnter", "onComplete", "stages");
            String id = unique(TutorialJson.requiredString(object, "id", path), ids.scenes, path + ".id", "scene");
            List<TutorialAction> onEnter = actionList(object, "onEnter", path);
            List<TutorialAction> onComplete = actionList(object, "onComplete", path);
            JsonArray stageArray = TutorialJson.requiredArray(object, "stages", path);
            if (stageArray.isEmpty()) throw new TutorialDefinitionException(path + ".stages", "requires at least one stage");
            var stages = new ArrayList<TutorialDefinition.Stage>();
            for (int stageIndex = 0; stageIndex < stageArray.size(); stageIndex++) stages.add(stage(TutorialJson.objectAt(stageArray, stageIndex, path + ".stages"), path + ".stages[" + stageIndex + "]", markers, ids));
            result.add(new TutorialDefinition.Scene(id, onEnter, onComplete, stages));
        }
        return result;
    }

    private TutorialDefinition.Stage stage(
            JsonObject object,
            String path,
            Map<String, TutorialMarkerDefinition> markers,
            ParseIds ids
    ) {
        TutorialJson.requireOnly(object, path, "id", "completionRule", "completionHoldTicks", "onEnter", "onComplete", "objectives");
        String id = unique(TutorialJson.requiredString(object, "id", path), ids.stages, path + ".id", "stage");
        // The rule stays ALL when completionRule is absent. A present value is matched
        // case-insensitively against ALL and ANY.
        TutorialDefinition.CompletionRule rule = TutorialDefinition.CompletionRule.ALL;
        if (object.has("completionRule")) {
            try {
                rule = TutorialDefinition.CompletionRule.valueOf(TutorialJson.requiredString(object, "completionRule", path).toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw new TutorialDefinitionException(path + ".completionRule", "expected ALL or ANY");
            }
        }
        List<TutorialAction> onEnter = actionList(object, "onEnter", path);
        List<TutorialAction> onComplete = actionList(object, "onComplete", path);
        JsonArray objectiveArray = TutorialJson.requiredArray(object, "objectives", path);
        if (objectiveArray.isEmpty()) throw new TutorialDefinitionException(path + ".objectives", "requires at least one objective");
        var objectiveEntries = new ArrayList<TutorialDefinition.ObjectiveEntry>();
        for (int index = 0; index < objectiveArray.size(); index++) {
            String objectivePath = path + ".objectives[" + index + "]";
            JsonObject entry = TutorialJson.objectAt(objectiveArray, index, path + ".objectives");
            // Objective ids share one document-wide set, so objectives in different scenes cannot
            // reuse an id.
            String objectiveId = unique(TutorialJson.requiredString(entry, "id", objectivePath), ids.objectives, objectivePath + ".id", "objective");
            String type = TutorialJson.requiredString(entry, "type", objectivePath);
            Optional<String> markerId = TutorialJson.optionalString(entry, "markerId", objectivePath);
            // The marker must exist in the marker table, and only one objective in the whole
            // tutorial may claim it. A second claim reports the id of the objective that claimed
            // it first.
            markerId.ifPresent(value -> {
                if (!markers.containsKey(value)) throw new TutorialDefinitionException(objectivePath + ".markerId", "unknown marker " + value);
                String previous = ids.markerOwners.putIfAbsent(value, objectiveId);
                if (previous != null) throw new TutorialDefinitionException(objectivePath + ".markerId", "marker is already owned by objective " + previous);
            });
            TutorialText presentation = TutorialJson.text(TutorialJson.requiredObject(entry, "presentation", objectivePath), objectivePath + ".presentation");
            // The type string picks the decoder. The entry goes through TutorialJson.without with
            // the common keys named, and the objective path is passed along for error reports.
            TutorialObjective objective = objectives.decode(type, TutorialJson.without(entry, "id", "type", "markerId", "presentation", "iconId"), objectivePath);
            objectiveEntries.add(new TutorialDefinition.ObjectiveEntry(objectiveId, objective, markerId, presentation, TutorialJson.optionalString(entry, "iconId", objectivePath)));
        }
        return new TutorialDefinition.Stage(id, rule, TutorialJson.optionalLong(object, "completionHoldTicks", 20L, 0L, path), onEnter, onComplete, objectiveEntries);
    }

    /**
     * Reads an optional action array. Each element needs a type that selects the action decoder,
     * and its path looks like "$.scenes[0].onEnter[1]".
     */
    private List<TutorialAction> actionList(JsonObject parent, String field, String parentPath) {
        JsonArray array = TutorialJson.optionalArray(parent, field, parentPath);
        var result = new ArrayList<TutorialAction>();
        for (int index = 0; index < array.size(); index++) {
            String path = parentPath + "." + field + "[" + index + "]";
            JsonObject object = TutorialJson.objectAt(array, index, parentPath + "." + field);
            String type = TutorialJson.requiredString(object, "type", path);
            result.add(actions.decode(type, TutorialJson.without(object, "type"), path));
        }
        return result;
    }

    /**
     * Walks scene onEnter, then for each stage its onEnter, its objectives and its onComplete,
     * then scene onComplete, growing the produced set as it goes. A binding counts only if an
     * action earlier in this walk produced it. For example, an objective referencing "target"
     * fails unless an onEnter before it produced "target".
     */
    private void validateDataflow(TutorialDefinition definition) {
        var produced = new LinkedHashSet<String>();
        for (TutorialDefinition.Scene scene : definition.scenes()) {
            consumeActions(scene.onEnter(), definition.markers(), produced);
            for (TutorialDefinition.Stage stage : scene.stages()) {
                consumeActions(stage.onEnter(), definition.markers(), produced);
                for (TutorialDefinition.ObjectiveEntry entry : stage.objectives()) {
                    requireBindings(entry.objective().referencedBindings(), produced, "objective " + entry.id());
                }
                consumeActions(stage.onComplete(), definition.markers(), produced);
            }
            consumeActions(scene.onComplete(), definition.markers(), produced);
        }
    }

    /**
     * For each action in list order, its referenced bindings must already be produced and its
     * referenced markers must exist. An actor-anchored marker also needs its actor binding
     * produced. Only after these checks is the action's own binding added, so an action cannot
     * consume what it produces.
     */
    private void consumeActions(List<TutorialAction> actions, Map<String, TutorialMarkerDefinition> markers, Set<String> produced) {
        for (TutorialAction action : actions) {
            requireBindings(action.referencedBindings(), produced, "action " + action.typeId());
            for (String markerId : action.referencedMarkers()) {
                TutorialMarkerDefinition marker = markers.get(markerId);
                if (marker == null) throw new TutorialDefinitionException("$", "action references unknown marker " + markerId);
                if (marker.anchor() instanceof TutorialMarkerDefinition.ActorAnchor actorAnchor) {
                    requireBindings(Set.of(actorAnchor.actorBinding()), produced, "marker " + markerId);
                }
            }
            action.producedBinding().ifPresent(binding -> {
                // Each binding name may be produced once per tutorial; a second producer anywhere
                // fails at path "$".
                if (!produced.add(binding)) throw new TutorialDefinitionException("$", "binding is produced more than once: " + binding);
            });
        }
    }

    /**
     * Fails on the first unproduced binding in the set's iteration order, naming the owner such as
     * "objective collect_1".
     */
    private static void requireBindings(Set<String> references, Set<String> produced, String owner) {
        for (String binding : references) {
            if (!produced.contains(binding)) throw new TutorialDefinitionException("$", owner + " uses binding before production: " + binding);
        }
    }

    /**
     * Set.add returns false for an id already seen, which becomes a duplicate error at the given
     * path.
     */
    private static String unique(String id, Set<String> ids, String path, String kind) {
        if (!ids.add(id)) throw new TutorialDefinitionException(path, "duplicate " + kind + " id " + id);
        return id;
    }

    /**
     * Per-compile id bookkeeping. markerOwners maps each marker id to the first objective id that
     * claimed it.
     */
    private static final class ParseIds {
        private final Set<String> scenes = new HashSet<>();
        private final Set<String> stages = new HashSet<>();
        private final Set<String> objectives = new HashSet<>();
        private final Map<String, String> markerOwners = new LinkedHashMap<>();
    }
}
