/*
 * Command asking that a player take a role; the compact constructor throws NullPointerException,
 * naming the field, for a null player or role id.
 */
package com.brabefen.taov.arcade.runtime.command;

import com.brabefen.taov.arcade.runtime.identity.RoleId;

import java.util.Objects;
import java.util.UUID;

public record ChooseRoleCommand(UUID playerId, RoleId roleId) implements MatchCommand {

    public ChooseRoleCommand {
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(roleId, "roleId");
    }
}
