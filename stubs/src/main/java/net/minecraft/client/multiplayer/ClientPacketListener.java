// Stand-in for Minecraft's ClientPacketListener: the client's connection, here just its tab list of players by UUID.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    /** A player joining the tab list (the start adds the local player when it connects). */
    public void addPlayer(GameProfile profile) {
        players.put(profile.getId(), new PlayerInfo(profile));
    }


    public @Nullable PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }
}
