/*
 * Holds a client-wide flag saying sub-level collision is ignored, which only applies to the local
 * player entity. A logout listener resets it so it does not carry into the next world.
 */
package com.brabefen.taov.core.foundation.client;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class SubLevelCollisionIgnoreClientState {
    private static boolean registered;
    /**
     * Declared volatile so a write on one thread is visible to readers on other threads.
     */
    private static volatile boolean ignored;

    private SubLevelCollisionIgnoreClientState() {
    }

    public static void registerEvents() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(SubLevelCollisionIgnoreClientState::onLoggingOut);
    }

    public static void setIgnored(boolean ignored) {
        SubLevelCollisionIgnoreClientState.ignored = ignored;
    }

    public static boolean isIgnored(Entity entity) {
        return ignored && Minecraft.getInstance().player == entity;
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ignored = false;
    }
}
