/*
 * Checks that a tutorial definition fits a match install and resolves every arena area and
 * blueprint entry it references into a BoundTutorialDefinition. bind first requires exactly one
 * team and that this team offers the trainee role. It then walks the markers, scenes, stages and
 * their actions to gather the referenced ids. Each id is then looked up in the install and has its
 * tags checked with DeployRotationTags. collect is the shared helper that pulls both kinds of id
 * out of an action list.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import com.brabefen.taov.arcade.runtime.arcade.DeployRotationTags;
import com.brabefen.taov.arcade.runtime.config.ArenaAreaConfig;
import com.brabefen.taov.arcade.runtime.config.BlueprintConfig;
import com.brabefen.taov.arcade.runtime.config.MatchInstallConfig;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.identity.BlueprintEntryId;
import com.brabefen.taov.arcade.runtime.identity.RoleId;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public final class TutorialEnvironmentBinder {
    public BoundTutorialDefinition bind(
        TutorialDefinition definition,
        MatchInstallConfig install,
        RoleId traineeRoleId
    ) {
        var checkedDefinition = Objects.requireNonNull(definition, "definition");
        var checkedInstall = Objects.requireNonNull(install, "install");
        Objects.requireNonNull(traineeRoleId, "traineeRoleId");
        // The tutorial runs on a single team, so an install with zero or several teams is rejected
        // here; this also keeps getFirst below from failing on an empty list.
        if (checkedInstall.teams().size() != 1) {
            throw new IllegalArgumentException("tutorial requires exactly one team");
        }
        var team = checkedInstall.teams().getFirst();
        if (team.teamConfig().roles().stream().noneMatch(role -> role.roleId().equals(traineeRoleId))) {
            throw new IllegalArgumentException("tutorial trainee role is unavailable " + traineeRoleId.value());
        }

        // Linked sets drop repeated references but keep first-seen order. The bound maps therefore
        // list ids in walk order: markers first, then each scene's onEnter, its stages, and its
        // onComplete.
        var areaIds = new LinkedHashSet<ArenaAreaId>();
        var blueprintIds = new LinkedHashSet<BlueprintEntryId>();
        // Only markers with an area anchor add anything, and markers never add blueprint entries.
        checkedDefinition.markers().values().forEach(marker -> {
            var anchor = marker.anchor();
            if (anchor instanceof TutorialMarkerDefinition.AreaAnchor areaAnchor) areaIds.add(areaAnchor.areaId());
        });
        for (var scene : checkedDefinition.scenes()) {
            collect(scene.onEnter(), areaIds, blueprintIds);
            for (var stage : scene.stages()) {
                collect(stage.onEnter(), areaIds, blueprintIds);
                // Objectives contribute area references only, never blueprint entries.
                stage.objectives().forEach(entry -> areaIds.addAll(entry.objective().referencedAreas()));
                collect(stage.onComplete(), areaIds, blueprintIds);
            }
            collect(scene.onComplete(), areaIds, blueprintIds);
        }

        var areas = new LinkedHashMap<ArenaAreaId, ArenaAreaConfig>();
        for (var areaId : areaIds) {
            var area = checkedInstall.arena().area(areaId)
                .orElseThrow(() -> new IllegalArgumentException("tutorial references unknown area " + areaId.value()));
            // Any tag validation error aborts binding, with the area id placed before the
            // validator's message.
            DeployRotationTags.validationError(area.tags()).ifPresent(error -> {
                throw new IllegalArgumentException("tutorial area " + areaId.value() + " " + error);
            });
            areas.put(areaId, area);
        }
        // Indexes the team's blueprint entries by entry id. A repeated entry id throws even if the
        // tutorial never references it, rather than letting one entry silently replace the other.
        var entries = team.teamConfig().blueprints().stream().collect(Collectors.toMap(
            BlueprintConfig::blueprintEntryId,
            blueprint -> blueprint,
            (left, right) -> {
                throw new IllegalArgumentException("duplicate blueprint entry " + left.blueprintEntryId().value());
            },
            LinkedHashMap::new
        ));
        var blueprints = new LinkedHashMap<BlueprintEntryId, BlueprintConfig>();
        // Only referenced entries are bound; an id the team lacks throws instead of being skipped.
        for (var entryId : blueprintIds) {
            var entry = entries.get(entryId);
            if (entry == null) {
                throw new IllegalArgumentException("tutorial references unknown blueprint entry " + entryId.value());
            }
            DeployRotationTags.validationError(entry.tags()).ifPresent(error -> {
                throw new IllegalArgumentException("tutorial blueprint " + entryId.value() + " " + error);
            });
            blueprints.put(entryId, entry);
        }
        return new BoundTutorialDefinition(checkedDefinition, team.teamId(), traineeRoleId, areas, blueprints);
    }

    /**
     * Adds each action's area and blueprint references to the caller's sets; an empty action list
     * adds nothing.
     */
    private static void collect(
        Iterable<TutorialAction> actions,
        Set<ArenaAreaId> areaIds,
        Set<BlueprintEntryId> blueprintIds
    ) {
        for (var action : actions) {
            areaIds.addAll(action.referencedAreas());
            blueprintIds.addAll(action.referencedBlueprintEntries());
        }
    }
}
