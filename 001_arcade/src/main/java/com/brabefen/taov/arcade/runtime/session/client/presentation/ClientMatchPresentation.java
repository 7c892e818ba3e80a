/*
 * Turns a client view store into the component plan to show for a match.
 */
package com.brabefen.taov.arcade.runtime.session.client.presentation;

import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;

@FunctionalInterface
public interface ClientMatchPresentation {
    ClientComponentPlan plan(ClientViewStore store);
}
