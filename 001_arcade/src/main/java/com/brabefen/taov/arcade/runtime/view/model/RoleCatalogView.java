/*
 * Roles a team offers, each with a display name and a loadout of slot-indexed item ids, normalized
 * so nothing downstream sees null lists or negative slots.
 */
package com.brabefen.taov.arcade.runtime.view.model;

import com.brabefen.taov.arcade.runtime.identity.RoleId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.List;
import java.util.Objects;

public record RoleCatalogView(
        TeamId teamId,
        List<RoleView> roles
) {
    public RoleCatalogView {
        Objects.requireNonNull(teamId, "teamId");
        roles = roles == null ? List.of() : List.copyOf(roles);
    }

    public record RoleView(
            RoleId roleId,
            String displayName,
            List<LoadoutItemView> loadout
    ) {
        public RoleView {
            Objects.requireNonNull(roleId, "roleId");
            // A null or blank name falls back to roleId.value(). A null loadout becomes empty, and
            // a null item throws NullPointerException.
            displayName = displayName == null || displayName.isBlank() ? roleId.value() : displayName;
            loadout = loadout == null ? List.of() : List.copyOf(loadout);
            loadout.forEach(item -> Objects.requireNonNull(item, "item"));
        }
    }

    public record LoadoutItemView(
            int slot,
            String itemId
    ) {
        public LoadoutItemView {
            // Negative slots clamp to 0, so -2 and 0 both end up as slot 0. A null item id becomes
            // "", and other ids are trimmed.
            slot = Math.max(0, slot);
            itemId = itemId == null ? "" : itemId.trim();
        }
    }
}
