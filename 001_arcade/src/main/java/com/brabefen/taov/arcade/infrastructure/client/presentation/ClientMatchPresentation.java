/*
 * Factory that builds one presentation instance from its match context.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

@FunctionalInterface
public interface ClientMatchPresentation {
    ClientPresentationInstance create(ClientPresentationContext context);
}
