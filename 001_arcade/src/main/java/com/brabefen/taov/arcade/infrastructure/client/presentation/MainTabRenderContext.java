/*
 * Inputs handed to a tab renderer: the local player, the client view store and the arcade client
 * services. Construction rejects a null in any of the three.
 */
package com.brabefen.taov.arcade.infrastructure.client.presentation;

import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;

import java.util.Objects;

import net.minecraft.world.entity.player.Player;

public record MainTabRenderContext(
        Player player,
        ClientViewStore store,
        ArcadeClientServices services
) {
    public MainTabRenderContext {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(store, "store");
        Objects.requireNonNull(services, "services");
    }
}
