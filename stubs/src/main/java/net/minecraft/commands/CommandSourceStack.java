// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, and with what permission; feedback prints as chat.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft's class, a source has no silent flag and no accepts-success or accepts-failure
 * checks, so every success and failure message is delivered.
 */
public class CommandSourceStack {
    private final Vec3 position;
    private final @Nullable ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final @Nullable MinecraftServer server;
    private final @Nullable Entity entity;

    public CommandSourceStack(@Nullable MinecraftServer server, @Nullable ServerLevel level, Vec3 position,
                              @Nullable Entity entity, int permissionLevel, String textName) {
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public @Nullable Entity getEntity() {
        return entity;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public @Nullable ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** Admin broadcast is not modelled: the message goes to this source only. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        sendSystemMessage(message.get());
    }

    /**
     * The text is sent as given, whereas Minecraft colours failure feedback red.
     */
    public void sendFailure(Component message) {
        sendSystemMessage(message);
    }

    /** A player source gets it as a chat message; any other source prints it the same way. */
    public void sendSystemMessage(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.sendSystemMessage(message);
        } else {
            System.out.println("[chat] " + message.getString());
        }
    }
}
