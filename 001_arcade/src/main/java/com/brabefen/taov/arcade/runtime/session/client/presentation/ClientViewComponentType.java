/*
 * Describes one client view component by id, the view scopes it needs and the data slots it reads.
 */
package com.brabefen.taov.arcade.runtime.session.client.presentation;

import com.brabefen.taov.arcade.runtime.view.ViewScopeId;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;
import com.brabefen.taov.arcade.runtime.view.ViewSlotKey;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record ClientViewComponentType(
        ResourceLocation id,
        ViewScopes requestedScopes,
        List<ViewSlotKey<?>> dataSlots
) {
    public ClientViewComponentType {
        Objects.requireNonNull(id, "id");
        // Missing scopes or slots become empty values rather than null.
        requestedScopes = requestedScopes == null ? ViewScopes.empty() : requestedScopes;
        dataSlots = dataSlots == null ? List.of() : List.copyOf(dataSlots);
    }

    /**
     * Shorthand for a component needing one scope; List.of throws if any slot argument is null.
     */
    public static ClientViewComponentType of(ResourceLocation id, ViewScopeId requestedScope, ViewSlotKey<?>... dataSlots) {
        return new ClientViewComponentType(id, ViewScopes.of(requestedScope), List.of(dataSlots));
    }
}
