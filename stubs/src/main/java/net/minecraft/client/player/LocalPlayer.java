// Stand-in for Minecraft's LocalPlayer: the client-side player, sharing its server counterpart's name and UUID.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name, UUID uuid) {
        super(level, name);
        this.uuid = uuid;
    }

    /** Shows a message in the chat, or above the hotbar when overlay is set: printed to standard output. */
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
