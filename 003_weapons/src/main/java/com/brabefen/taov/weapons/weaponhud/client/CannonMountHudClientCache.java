/*
 * Keeps the latest cannon mount ordnance view sent by the server for each dimension and block
 * position, stamped with the client game tick when it arrived. accept stores each payload and
 * prunes entries that have aged out, and find serves a view only while it is still fresh.
 * registerEvents must be called once so the cache is emptied when the player logs out.
 */
package com.brabefen.taov.weapons.weaponhud.client;

import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.weapons.infrastructure.network.ClientboundCannonMountOrdnancePayload;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;

public final class CannonMountHudClientCache {
    /**
     * Maximum age in game ticks: an entry received at tick 100 is still returned by find at tick
     * 160 but not at 161.
     */
    private static final long TTL_TICKS = 60L;
    private static final Map<Key, Entry> ENTRIES = new LinkedHashMap<>();

    private CannonMountHudClientCache() {
    }

    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(CannonMountHudClientCache::onLoggingOut);
    }

    public static void accept(@NotNull ClientboundCannonMountOrdnancePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        long receivedTick = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        // The position is stored as an immutable copy so the key cannot change after insertion.
        ENTRIES.put(new Key(payload.dimension(), payload.pos().immutable()), new Entry(payload.view(), receivedTick));
        // Pruning runs only when a payload arrives and is measured against that payload's tick, so
        // stale entries can linger until then; find rechecks the age itself.
        ENTRIES.entrySet().removeIf(entry -> receivedTick - entry.getValue().receivedTick() > TTL_TICKS);
    }

    public static @NotNull Optional<CannonMountOrdnanceView> find(
            @NotNull ResourceLocation dimension,
            @NotNull BlockPos pos,
            long gameTick
    ) {
        Entry entry = ENTRIES.get(new Key(dimension, pos));
        if (entry == null || gameTick - entry.receivedTick() > TTL_TICKS) {
            return Optional.empty();
        }
        return Optional.of(entry.view());
    }

    public static void clear() {
        ENTRIES.clear();
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    private record Key(ResourceLocation dimension, BlockPos pos) {
    }

    private record Entry(CannonMountOrdnanceView view, long receivedTick) {
    }
}
