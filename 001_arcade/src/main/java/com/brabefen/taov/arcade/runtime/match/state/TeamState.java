/*
 * Holds an immutable snapshot of one team's configuration. It covers the team's tags and its
 * roles, with their display names and loadouts. It also covers its blueprints, with per-blueprint
 * tags, tag parameters and display names, and the blueprint entries keyed by entry id. The
 * canonical constructor normalises every input: null collections become empty, null elements are
 * rejected, and missing names fall back to the raw id value, so the lookups can rely on one map
 * entry per role or blueprint. The shorter constructors chain down to it and build one entry per
 * blueprint when no entries are given. Because JsonObject is mutable, tag parameters are
 * deep-copied on the way in and again on every read.
 */
package com.brabefen.taov.arcade.runtime.match.state;

import com.google.gson.JsonObject;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public record TeamState(
        TeamId teamId,
        String displayName,
        Set<ArcadeTag> tags,
        Set<RoleId> roles,
        Map<RoleId, String> roleDisplayNames,
        Map<RoleId, List<LoadoutSlotConfig>> roleLoadouts,
        Set<BlueprintId> blueprints,
        Map<BlueprintId, Set<ArcadeTag>> blueprintTagsById,
        Map<BlueprintId, Map<ArcadeTag, JsonObject>> blueprintTagParamsById,
        Map<BlueprintId, String> blueprintDisplayNames,
        Map<BlueprintEntryId, BlueprintConfig> blueprintEntries
) {

    /**
     * Order matters here: roles and blueprints are replaced by their normalised copies before the
     * per-role and per-blueprint maps are built, because those helpers iterate the sets and would
     * throw on a null one. Keys in the incoming maps that are not in the matching set are dropped,
     * so a display name for a role the team lacks is discarded.
     */
    public TeamState {
        Objects.requireNonNull(teamId, "teamId");
        // A null or blank name falls back to the id's value, e.g. team id "red" with displayName "
        // " becomes "red".
        displayName = displayName == null || displayName.isBlank() ? teamId.value() : displayName;
        tags = copy(tags, "tag");
        roles = copy(roles, "role");
        roleDisplayNames = copyRoleDisplayNames(roles, roleDisplayNames);
        roleLoadouts = copyRoleLoadouts(roles, roleLoadouts);
        blueprints = copy(blueprints, "blueprint");
        blueprintTagsById = copyBlueprintTags(blueprints, blueprintTagsById);
        blueprintTagParamsById = copyBlueprintTagParams(blueprints, blueprintTagParamsById);
        blueprintDisplayNames = copyBlueprintDisplayNames(blueprints, blueprintDisplayNames);
        // Entries are not tied to the blueprints set; they are only checked for null keys and
        // values and for each key matching its config's own entry id.
        blueprintEntries = copyBlueprintEntries(blueprintEntries);
    }

    /**
     * Keeps the blueprint tags but has no tag parameters or display names, so the derived entries
     * carry empty parameters and use each blueprint id's value as their display name.
     */
    public TeamState(
            TeamId teamId,
            String displayName,
            Set<ArcadeTag> tags,
            Set<RoleId> roles,
            Map<RoleId, String> roleDisplayNames,
            Map<RoleId, List<LoadoutSlotConfig>> roleLoadouts,
            Set<BlueprintId> blueprints,
            Map<BlueprintId, Set<ArcadeTag>> blueprintTagsById
    ) {
        // legacyEntries reads the raw arguments, not the normalised copies, because it is
        // evaluated before the canonical constructor runs.
        this(
                teamId,
                displayName,
                tags,
                roles,
                roleDisplayNames,
                roleLoadouts,
                blueprints,
                blueprintTagsById,
                Map.of(),
                Map.of(),
                legacyEntries(blueprints, blueprintTagsById, Map.of(), Map.of())
        );
    }

    /**
     * Like the constructor above but without blueprint tags: every per-blueprint map starts empty
     * and each derived entry has no tags.
     */
    public TeamState(
            TeamId teamId,
            String displayName,
            Set<ArcadeTag> tags,
            Set<RoleId> roles,
            Map<RoleId, String> roleDisplayNames,
            Map<RoleId, List<LoadoutSlotConfig>> roleLoadouts,
            Set<BlueprintId> blueprints
    ) {
        this(
                teamId,
                displayName,
                tags,
                roles,
                roleDisplayNames,
                roleLoadouts,
                blueprints,
                Map.of(),
                Map.of(),
                Map.of(),
                legacyEntries(blueprints, Map.of(), Map.of(), Map.of())
        );
    }

    /**
     * Delegates with an empty loadout map, so every role ends up with an empty loadout list.
     */
    public TeamState(
            TeamId teamId,
            String displayName,
            Set<ArcadeTag> tags,
            Set<RoleId> roles,
            Map<RoleId, String> roleDisplayNames,
            Set<BlueprintId> blueprints
    ) {
        this(teamId, displayName, tags, roles, roleDisplayNames, Map.of(), blueprints);
    }

    /**
     * Delegates with no role names or loadouts, so each role's display name is its id value.
     */
    public TeamState(
            TeamId teamId,
            String displayName,
            Set<ArcadeTag> tags,
            Set<RoleId> roles,
            Set<BlueprintId> blueprints
    ) {
        this(teamId, displayName, tags, roles, Map.of(), Map.of(), blueprints);
    }

    public boolean hasTag(ArcadeTag tag) {
        return tags.contains(Objects.requireNonNull(tag, "tag"));
    }

    public boolean hasRole(RoleId roleId) {
        return roles.contains(Objects.requireNonNull(roleId, "roleId"));
    }

    public boolean hasBlueprint(BlueprintId blueprintId) {
        return blueprints.contains(Objects.requireNonNull(blueprintId, "blueprintId"));
    }

    /**
     * Returns the stored immutable set; an id outside the team's blueprints yields an empty set
     * rather than null.
     */
    public Set<ArcadeTag> blueprintTags(BlueprintId blueprintId) {
        Objects.requireNonNull(blueprintId, "blueprintId");
        return blueprintTagsById.getOrDefault(blueprintId, Set.of());
    }

    public boolean hasBlueprintEntry(BlueprintEntryId blueprintEntryId) {
        return blueprintEntries.containsKey(Objects.requireNonNull(blueprintEntryId, "blueprintEntryId"));
    }

    public Optional<BlueprintConfig> blueprintEntry(BlueprintEntryId blueprintEntryId) {
        return Optional.ofNullable(blueprintEntries.get(Objects.requireNonNull(blueprintEntryId, "blueprintEntryId")));
    }

    /**
     * Overrides the record accessor so each call returns a fresh deep copy and callers cannot
     * mutate the JsonObject values held here.
     */
    public Map<BlueprintId, Map<ArcadeTag, JsonObject>> blueprintTagParamsById() {
        return copyBlueprintTagParams(blueprints, blueprintTagParamsById);
    }

    /**
     * An unknown blueprint id yields an empty map, since copyTagParams treats null as empty.
     */
    public Map<ArcadeTag, JsonObject> blueprintTagParams(BlueprintId blueprintId) {
        Objects.requireNonNull(blueprintId, "blueprintId");
        return copyTagParams(blueprintTagParamsById.get(blueprintId));
    }

    public String blueprintDisplayName(BlueprintId blueprintId) {
        Objects.requireNonNull(blueprintId, "blueprintId");
        return blueprintDisplayNames.getOrDefault(blueprintId, blueprintId.value());
    }

    /**
     * Prefers the entry's configured display name; when no entry has this id, the entry id's own
     * value is returned.
     */
    public String blueprintDisplayName(BlueprintEntryId blueprintEntryId) {
        return blueprintEntry(blueprintEntryId)
                .map(BlueprintConfig::displayName)
                .orElse(blueprintEntryId.value());
    }

    /**
     * Goes through the copying lookup, so an unknown blueprint and a missing tag both give an
     * empty Optional; a present value is copied again before returning.
     */
    public Optional<JsonObject> blueprintTagParams(BlueprintId blueprintId, ArcadeTag tag) {
        Objects.requireNonNull(tag, "tag");
        JsonObject params = blueprintTagParams(blueprintId).get(tag);
        return params == null ? Optional.empty() : Optional.of(params.deepCopy());
    }

    public String roleDisplayName(RoleId roleId) {
        Objects.requireNonNull(roleId, "roleId");
        return roleDisplayNames.getOrDefault(roleId, roleId.value());
    }

    /**
     * Every constructor role has a loadout entry, so the empty-list default only applies to ids
     * outside the team's roles.
     */
    public List<LoadoutSlotConfig> roleLoadout(RoleId roleId) {
        Objects.requireNonNull(roleId, "roleId");
        return roleLoadouts.getOrDefault(roleId, List.of());
    }

    /**
     * Null or empty input becomes Set.of(); otherwise each element is null-checked, with the given
     * name in the exception message, and duplicates collapse. Set.copyOf gives an unspecified
     * iteration order, so the LinkedHashSet order is not kept.
     */
    private static <T> Set<T> copy(Set<T> values, String name) {
        if (values == null || values.isEmpty()) {
            return Set.of();
        }

        LinkedHashSet<T> copy = new LinkedHashSet<>();
        values.forEach(value -> copy.add(Objects.requireNonNull(value, name)));
        return Set.copyOf(copy);
    }

    /**
     * Produces exactly one name per role: a missing, null or blank name becomes the role id's
     * value, e.g. role "scout" with no entry maps to "scout".
     */
    private static Map<RoleId, String> copyRoleDisplayNames(Set<RoleId> roles, Map<RoleId, String> displayNames) {
        LinkedHashMap<RoleId, String> copy = new LinkedHashMap<>();
        for (RoleId roleId : roles) {
            String displayName = displayNames == null ? null : displayNames.get(roleId);
            copy.put(roleId, displayName == null || displayName.isBlank() ? roleId.value() : displayName);
        }
        return Map.copyOf(copy);
    }

    private static Map<RoleId, List<LoadoutSlotConfig>> copyRoleLoadouts(
            Set<RoleId> roles,
            Map<RoleId, List<LoadoutSlotConfig>> loadouts
    ) {
        LinkedHashMap<RoleId, List<LoadoutSlotConfig>> copy = new LinkedHashMap<>();
        for (RoleId roleId : roles) {
            // A missing list becomes empty; a null slot makes construction fail with
            // NullPointerException.
            List<LoadoutSlotConfig> roleLoadout = loadouts == null ? null : loadouts.get(roleId);
            List<LoadoutSlotConfig> slots = roleLoadout == null
                    ? List.of()
                    : List.copyOf(roleLoadout);
            slots.forEach(slot -> Objects.requireNonNull(slot, "loadout slot"));
            copy.put(roleId, slots);
        }
        return Map.copyOf(copy);
    }

    private static Map<BlueprintId, Set<ArcadeTag>> copyBlueprintTags(
            Set<BlueprintId> blueprints,
            Map<BlueprintId, Set<ArcadeTag>> blueprintTags
    ) {
        LinkedHashMap<BlueprintId, Set<ArcadeTag>> copy = new LinkedHashMap<>();
        for (BlueprintId blueprintId : blueprints) {
            Set<ArcadeTag> tags = blueprintTags == null ? null : blueprintTags.get(blueprintId);
            // Each blueprint gets its own normalised tag set, empty when none was supplied.
            copy.put(blueprintId, copy(tags, "blueprint tag"));
        }
        return Map.copyOf(copy);
    }

    private static Map<BlueprintId, Map<ArcadeTag, JsonObject>> copyBlueprintTagParams(
            Set<BlueprintId> blueprints,
            Map<BlueprintId, Map<ArcadeTag, JsonObject>> blueprintTagParams
    ) {
        LinkedHashMap<BlueprintId, Map<ArcadeTag, JsonObject>> copy = new LinkedHashMap<>();
        for (BlueprintId blueprintId : blueprints) {
            Map<ArcadeTag, JsonObject> params = blueprintTagParams == null ? null : blueprintTagParams.get(blueprintId);
            copy.put(blueprintId, copyTagParams(params));
        }
        return Map.copyOf(copy);
    }

    private static Map<BlueprintId, String> copyBlueprintDisplayNames(
            Set<BlueprintId> blueprints,
            Map<BlueprintId, String> displayNames
    ) {
        LinkedHashMap<BlueprintId, String> copy = new LinkedHashMap<>();
        for (BlueprintId blueprintId : blueprints) {
            String name = displayNames == null ? null : displayNames.get(blueprintId);
            copy.put(blueprintId, name == null || name.isBlank() ? blueprintId.value() : name);
        }
        return Map.copyOf(copy);
    }

    private static Map<BlueprintEntryId, BlueprintConfig> copyBlueprintEntries(
            Map<BlueprintEntryId, BlueprintConfig> values
    ) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<BlueprintEntryId, BlueprintConfig> copy = new LinkedHashMap<>();
        values.forEach((entryId, blueprint) -> {
            BlueprintEntryId safeEntryId = Objects.requireNonNull(entryId, "blueprintEntryId");
            BlueprintConfig safeBlueprint = Objects.requireNonNull(blueprint, "blueprint");
            // The key must equal the config's own entry id, so a lookup by key never returns a
            // config claiming another id; a mismatch throws IllegalArgumentException naming the
            // key.
            if (!safeEntryId.equals(safeBlueprint.blueprintEntryId())) {
                throw new IllegalArgumentException("blueprint entry key does not match blueprintEntryId " + safeEntryId.value());
            }
            copy.put(safeEntryId, safeBlueprint);
        });
        return Map.copyOf(copy);
    }

    // Builds one entry per blueprint, keyed by the blueprint's own id, for callers that give no explicit entries.
    private static Map<BlueprintEntryId, BlueprintConfig> legacyEntries(
            Set<BlueprintId> blueprints,
            Map<BlueprintId, Set<ArcadeTag>> tags,
            Map<BlueprintId, Map<ArcadeTag, JsonObject>> tagParams,
            Map<BlueprintId, String> displayNames
    ) {
        LinkedHashMap<BlueprintEntryId, BlueprintConfig> entries = new LinkedHashMap<>();
        // A null blueprint set yields no entries; the canonical constructor separately turns it
        // into an empty set.
        if (blueprints == null) {
            return Map.of();
        }
        for (BlueprintId blueprintId : blueprints) {
            // The entry id reuses the blueprint id's text, so blueprint "gate" yields entry
            // "gate".
            BlueprintEntryId entryId = BlueprintEntryId.of(blueprintId.value());
            entries.put(entryId, new BlueprintConfig(
                    entryId,
                    displayNames == null ? blueprintId.value() : displayNames.getOrDefault(blueprintId, blueprintId.value()),
                    tags == null ? Set.of() : tags.getOrDefault(blueprintId, Set.of()),
                    tagParams == null ? Map.of() : tagParams.getOrDefault(blueprintId, Map.of()),
                    "",
                    blueprintId,
                    0
            ));
        }
        return Map.copyOf(entries);
    }

    private static Map<ArcadeTag, JsonObject> copyTagParams(Map<ArcadeTag, JsonObject> values) {
        if (values == null || values.isEmpty()) {
            return Map.of();
        }
        LinkedHashMap<ArcadeTag, JsonObject> copy = new LinkedHashMap<>();
        // A null parameter object is stored as an empty JsonObject, and other values are
        // deep-copied so later edits to the caller's objects do not reach this state; a null tag
        // key throws.
        values.forEach((tag, params) -> copy.put(Objects.requireNonNull(tag, "tag"),
                params == null ? new JsonObject() : params.deepCopy()));
        return Map.copyOf(copy);
    }
}
