// Stand-in for Minecraft's PlayerList: the players connected to the server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public @Nullable ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** Joins the player: listed here and added to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addFreshEntity(player);
    }

    /**
     * Brings a dead player back: full health, at its respawn position (or the world origin's
     * surface) in its respawn dimension, then posts PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer player) {
        ServerLevel level = player.getServer().getLevel(player.getRespawnDimension());
        if (level == null) {
            level = player.getServer().overworld();
        }
        BlockPos pos = player.getRespawnPosition();
        if (pos == null) {
            pos = new BlockPos(0, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
        }
        player.stopRiding();
        player.setHealth(player.getMaxHealth());
        player.teleportTo(level, pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, player.getRespawnAngle(), 0.0F);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        return player;
    }

    /** The player leaves: unlisted and removed from its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }
}
