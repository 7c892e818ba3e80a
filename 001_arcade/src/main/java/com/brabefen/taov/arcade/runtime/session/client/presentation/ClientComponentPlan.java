/*
 * Holds an immutable list of client view components and combines their requested scopes into one
 * set.
 */
package com.brabefen.taov.arcade.runtime.session.client.presentation;

import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.List;

public record ClientComponentPlan(List<ClientViewComponentType> components) {
    public ClientComponentPlan {
        // Null becomes an empty list; List.copyOf rejects null elements.
        components = components == null ? List.of() : List.copyOf(components);
    }

    public ViewScopes requestedScopes() {
        ViewScopes scopes = ViewScopes.empty();
        for (ClientViewComponentType component : components) {
            scopes = scopes.union(component.requestedScopes());
        }
        return scopes;
    }
}
