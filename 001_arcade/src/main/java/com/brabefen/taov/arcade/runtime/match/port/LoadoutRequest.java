/*
 * Names the player, the role and the loadout slots to apply.
 */
package com.brabefen.taov.arcade.runtime.match.port;

import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.identity.RoleId;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record LoadoutRequest(
        UUID playerId,
        RoleId roleId,
        List<LoadoutSlotConfig> slots
) {
    public LoadoutRequest {
        playerId = Objects.requireNonNull(playerId, "playerId");
        roleId = Objects.requireNonNull(roleId, "roleId");
        // A null list becomes empty. List.copyOf keeps the order and duplicates and is
        // unmodifiable. It also rejects null elements, so the check on the next line passes for
        // every slot that remains.
        slots = slots == null ? List.of() : List.copyOf(slots);
        slots.forEach(slot -> Objects.requireNonNull(slot, "slot"));
    }
}
