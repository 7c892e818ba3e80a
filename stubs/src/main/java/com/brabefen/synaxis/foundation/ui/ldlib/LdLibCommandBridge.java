// Stand-in for Synaxis' LdLibCommandBridge: sends a screen edit to the block entity as a command.
package com.brabefen.synaxis.foundation.ui.ldlib;

import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.command.CommandKey;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Client and server share the block entity in this single-process host, so the command runs at
 * once, as sent by the server-side player of the same id when there is one.
 */
public final class LdLibCommandBridge {
    private LdLibCommandBridge() {
    }

    public static <T> boolean invoke(NetworkBlockEntityAccess blockEntity, Player player, CommandKey<T> command, T value) {
        Player sender = player;
        if (!(player instanceof ServerPlayer) && blockEntity instanceof BlockEntity be
            && be.getLevel() != null && be.getLevel().getServer() != null) {
            ServerPlayer serverPlayer = be.getLevel().getServer().getPlayerList().getPlayer(player.getUUID());
            if (serverPlayer != null) {
                sender = serverPlayer;
            }
        }
        return blockEntity.executeCommand(sender, command, value);
    }
}
