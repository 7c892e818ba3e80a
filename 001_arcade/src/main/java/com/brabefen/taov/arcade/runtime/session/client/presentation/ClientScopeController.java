/*
 * Remembers the scope set last sent and forwards a plan's scopes to a sink only when they change.
 */
package com.brabefen.taov.arcade.runtime.session.client.presentation;

import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.Objects;
import java.util.function.Consumer;

public final class ClientScopeController {
    private ViewScopes lastRequested = ViewScopes.empty();

    public ViewScopes lastRequested() {
        return lastRequested;
    }

    public boolean reconcile(ClientComponentPlan plan, Consumer<ViewScopes> requestSink) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(requestSink, "requestSink");
        ViewScopes requested = plan.requestedScopes();
        // Starts empty, so a first plan with no scopes sends nothing and returns false.
        if (requested.equals(lastRequested)) {
            return false;
        }
        // Recorded before the sink runs, so a throwing sink still marks these scopes as sent.
        lastRequested = requested;
        requestSink.accept(requested);
        return true;
    }
}
