/*
 * Keeps a server-wide two-way registry that pairs each player with at most one naval fire control
 * block, keyed by dimension plus position, and each block with at most one player. activate
 * releases the player's previous block and the block's previous player, records both directions,
 * and then tells the block entity to link. deactivate and clearActive remove the pair and tell the
 * block to unlink. The two static concurrent maps must stay mirrored: isActive answers true only
 * when both agree, and active drops a pairing whose block no longer confirms the link.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public final class NavalFireControlLinks {

    /**
     * Forward direction of the registry; every write here is matched by a write to
     * PLAYER_BY_CONTROL below.
     */
    private static final Map<UUID, GlobalPos> ACTIVE_BY_PLAYER = new ConcurrentHashMap<>();
    private static final Map<GlobalPos, UUID> PLAYER_BY_CONTROL = new ConcurrentHashMap<>();

    private NavalFireControlLinks() {}

    public static void activate(
        @NotNull
        ServerPlayer player,
        @NotNull NavalFireControlBlockEntity blockEntity
    ) {
        UUID playerId = player.getUUID();
        GlobalPos target = address(player.level(), blockEntity);
        GlobalPos previousControl = ACTIVE_BY_PLAYER.get(playerId);
        // Switching to a different control first unlinks the old one, with notification, if its
        // chunk is loaded. The two-argument remove drops the reverse entry only if it still names
        // this player. Re-activating the same control skips this step.
        if (previousControl != null && !previousControl.equals(target)) {
            resolve(player.getServer(), previousControl)
                .ifPresent(previous -> previous.applyRegistryUnlink(playerId, true));
            PLAYER_BY_CONTROL.remove(previousControl, playerId);
        }

        // The registry's owner of the target comes first; when the registry has none, the block's
        // own stored linked player is used, so a link the block holds but the registry lacks is
        // still released.
        UUID previousPlayer = PLAYER_BY_CONTROL.get(target);
        UUID stalePlayer = blockEntity.linkedPlayerId();
        if (previousPlayer == null) {
            previousPlayer = stalePlayer;
        }
        // A different owner is unlinked from the block, and its forward entry is dropped only if
        // it still points at this target.
        if (previousPlayer != null && !previousPlayer.equals(playerId)) {
            blockEntity.applyRegistryUnlink(previousPlayer, true);
            ACTIVE_BY_PLAYER.remove(previousPlayer, target);
        }

        ACTIVE_BY_PLAYER.put(playerId, target);
        PLAYER_BY_CONTROL.put(target, playerId);
        blockEntity.applyRegistryLink(player);
    }

    public static void deactivate(
        @NotNull
        ServerPlayer player,
        @NotNull NavalFireControlBlockEntity blockEntity
    ) {
        deactivate(player.getUUID(), player.getServer(), address(player.level(), blockEntity), blockEntity, true);
    }

    /**
     * Unlinks without notification, and does nothing when the block has no level, because the
     * registry key needs a dimension.
     */
    public static void clearActive(
        @NotNull
        UUID playerId, @NotNull NavalFireControlBlockEntity blockEntity
    ) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }
        deactivate(playerId, level.getServer(), address(level, blockEntity), blockEntity, false);
    }

    /**
     * Needs both maps to agree. If the player's entry points here but the reverse entry names
     * another player, the result is false.
     */
    public static boolean isActive(
        @NotNull
        UUID playerId, @NotNull NavalFireControlBlockEntity blockEntity
    ) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return false;
        }
        GlobalPos target = address(level, blockEntity);
        return target.equals(ACTIVE_BY_PLAYER.get(playerId))
            && playerId.equals(PLAYER_BY_CONTROL.get(target));
    }

    /**
     * Returns the control only when it is in the player's current dimension, its chunk is loaded,
     * and the block there still reports a link to this player. Another dimension or an unloaded
     * chunk returns empty but keeps the entries; a missing or unlinked block removes both.
     */
    @NotNull
    public static Optional<NavalFireControlBlockEntity> active(
        @NotNull
        ServerPlayer player
    ) {
        GlobalPos active = ACTIVE_BY_PLAYER.get(player.getUUID());
        if (active == null
            || !(player.level() instanceof ServerLevel serverLevel)
            || !active.dimension().equals(serverLevel.dimension())) {
            return Optional.empty();
        }
        if (!serverLevel.hasChunkAt(active.pos())) {
            return Optional.empty();
        }
        BlockEntity blockEntity = serverLevel.getBlockEntity(active.pos());
        if (blockEntity instanceof NavalFireControlBlockEntity fireControl
            && fireControl.isLinkedTo(player.getUUID())) {
            return Optional.of(fireControl);
        }
        ACTIVE_BY_PLAYER.remove(player.getUUID(), active);
        PLAYER_BY_CONTROL.remove(active, player.getUUID());
        return Optional.empty();
    }

    /**
     * The conditional removes leave entries that belong to another pairing untouched, while the
     * unlink call on the block always runs.
     */
    private static void deactivate(
        @NotNull
        UUID playerId,
        MinecraftServer server,
        @NotNull GlobalPos target,
        @NotNull NavalFireControlBlockEntity blockEntity,
        boolean notify
    ) {
        ACTIVE_BY_PLAYER.remove(playerId, target);
        PLAYER_BY_CONTROL.remove(target, playerId);
        blockEntity.applyRegistryUnlink(playerId, notify);
    }

    /**
     * Reads only through chunks that are already loaded. A null server, an unknown dimension, an
     * unloaded chunk or a different block entity type all give empty.
     */
    @NotNull
    private static Optional<NavalFireControlBlockEntity> resolve(MinecraftServer server, @NotNull GlobalPos pos) {
        if (server == null) {
            return Optional.empty();
        }
        ServerLevel level = server.getLevel(pos.dimension());
        if (level == null || !level.hasChunkAt(pos.pos())) {
            return Optional.empty();
        }
        BlockEntity blockEntity = level.getBlockEntity(pos.pos());
        if (blockEntity instanceof NavalFireControlBlockEntity fireControl) {
            return Optional.of(fireControl);
        }
        return Optional.empty();
    }

    /**
     * Registry key. The dimension is included so that the same coordinates in two dimensions stay
     * distinct.
     */
    @NotNull
    private static GlobalPos address(
        @NotNull Level level,
        @NotNull NavalFireControlBlockEntity blockEntity
    ) {
        return GlobalPos.of(level.dimension(), blockEntity.getBlockPos());
    }
}
