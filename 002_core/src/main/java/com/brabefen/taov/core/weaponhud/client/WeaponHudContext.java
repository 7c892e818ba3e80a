/*
 * Bundles client, player, level, session, seat, source and game tick, rebuilt for each executor
 * call. The session and seat are never null because the runtime checks them first.
 */
package com.brabefen.taov.core.weaponhud.client;

import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceRef;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.jetbrains.annotations.NotNull;

public record WeaponHudContext(
        @NotNull Minecraft minecraft,
        @NotNull LocalPlayer player,
        @NotNull ClientLevel level,
        @NotNull UUID sessionId,
        @NotNull WeaponHudSeatRef seat,
        @NotNull WeaponHudSourceRef source,
        long gameTick
) {
}
