/*
 * Sends a cannon mount's ordnance view from the server to every player tracking the mount's chunk,
 * packed with the mount's dimension id and block position so a receiver can tell which mount the
 * view belongs to. Callers build the view themselves and hand it over with the mount.
 */
package com.brabefen.taov.weapons.weaponhud;

import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.weapons.infrastructure.network.ClientboundCannonMountOrdnancePayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;

public final class CannonMountHudSnapshots {
    private CannonMountHudSnapshots() {
    }

    public static void publish(@NotNull BlockEntity mount, @NotNull CannonMountOrdnanceView view) {
        // On the client side, or once the mount has been removed, no packet is built and the call
        // does nothing.
        if (!(mount.getLevel() instanceof ServerLevel level) || mount.isRemoved()) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingChunk(
                level,
                new ChunkPos(mount.getBlockPos()),
                new ClientboundCannonMountOrdnancePayload(
                        level.dimension().location(),
                        mount.getBlockPos(),
                        view
                )
        );
    }
}
