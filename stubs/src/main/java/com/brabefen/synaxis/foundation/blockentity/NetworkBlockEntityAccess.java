// Stand-in for Synaxis' NetworkBlockEntityAccess: a block entity with declared state, commands and a settings screen.
package com.brabefen.synaxis.foundation.blockentity;

import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.state.StateContainer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public interface NetworkBlockEntityAccess {
    StateContainer state();

    /** Runs the command as sent by the player; false when no handler is registered. */
    <T> boolean executeCommand(Player player, CommandKey<T> key, T payload);

    void openSettings(ServerPlayer player);
}
