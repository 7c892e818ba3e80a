/*
 * Puts a role's configured items into a connected player's inventory. Each configured slot's JSON
 * item stack is first decoded and checked with registry-aware codec ops. Then either the inventory
 * is wiped and each stack is written to its configured slot, or, for permission-level-2 players in
 * creative mode, existing items are kept and each non-empty stack goes to the next free slot.
 * Every slot or decoding problem is found before the inventory is touched and comes back as a
 * failure result carrying the exception message.
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.brabefen.taov.arcade.runtime.config.LoadoutSlotConfig;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutApplier;
import com.brabefen.taov.arcade.runtime.match.port.LoadoutRequest;
import com.brabefen.taov.arcade.runtime.match.port.PortResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class MinecraftLoadoutApplier implements LoadoutApplier {

    private final MinecraftServer server;

    public MinecraftLoadoutApplier(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public PortResult apply(LoadoutRequest request) {
        Objects.requireNonNull(request, "request");
        ServerPlayer player = server.getPlayerList().getPlayer(request.playerId());
        if (player == null) {
            return PortResult.failure("player is not connected");
        }
        List<SlotAssignment> assignments;
        try {
            // Decoding runs before any change, so a bad config leaves the inventory as it was.
            assignments = decodeAssignments(request, player);
        } catch (IllegalArgumentException exception) {
            return PortResult.failure(exception.getMessage());
        }
        // On the debug path, remapping can still fail for lack of free slots; nothing has been
        // written yet at that point.
        if (preserveInventoryForDebug(player)) {
            try {
                assignments = remapToEmptySlots(assignments, player, request);
            } catch (IllegalArgumentException exception) {
                return PortResult.failure(exception.getMessage());
            }
        } else {
            // Clears every slot, so slots the loadout does not name end up empty.
            player.getInventory().clearContent();
        }
        // Each stack is copied as it is inserted, and the changes are then marked and broadcast so
        // the open menu sends the new contents to the client.
        assignments.forEach(assignment -> player.getInventory().setItem(assignment.slot(), assignment.stack().copy()));
        player.getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        return PortResult.success();
    }

    private boolean preserveInventoryForDebug(ServerPlayer player) {
        return player.hasPermissions(2) && player.isCreative();
    }

    private List<SlotAssignment> remapToEmptySlots(
            List<SlotAssignment> assignments,
            ServerPlayer player,
            LoadoutRequest request
    ) {
        ArrayList<SlotAssignment> remapped = new ArrayList<>();
        // Searching resumes after the last slot used, because the inventory is not updated until
        // after remapping; for example, with free slots 3, 4 and 9, three stacks go to 3, 4 and 9
        // instead of all landing in 3.
        int searchFrom = 0;
        int inventorySize = player.getInventory().getContainerSize();
        for (SlotAssignment assignment : assignments) {
            // Empty stacks claim no slot here, though the clearing path still writes them at their
            // configured slots.
            if (assignment.stack().isEmpty()) {
                continue;
            }
            int emptySlot = nextEmptySlot(player, searchFrom, inventorySize);
            if (emptySlot < 0) {
                throw new IllegalArgumentException(
                        "not enough empty inventory slots for role " + request.roleId().value()
                );
            }
            remapped.add(new SlotAssignment(emptySlot, assignment.stack()));
            searchFrom = emptySlot + 1;
        }
        return List.copyOf(remapped);
    }

    /**
     * Scans upward from startSlot and returns -1 when no empty slot remains before inventorySize.
     */
    private int nextEmptySlot(ServerPlayer player, int startSlot, int inventorySize) {
        for (int slot = startSlot; slot < inventorySize; slot++) {
            if (player.getInventory().getItem(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    private List<SlotAssignment> decodeAssignments(LoadoutRequest request, ServerPlayer player) {
        RegistryAccess registries = server.registryAccess();
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        ArrayList<SlotAssignment> assignments = new ArrayList<>();
        Set<Integer> occupiedSlots = new HashSet<>();
        int inventorySize = player.getInventory().getContainerSize();
        for (LoadoutSlotConfig config : request.slots()) {
            // Slots must fall below the inventory size and be unique; the set's add returns false
            // on a repeat, so a second entry for slot 5 fails the whole request.
            if (config.slot() >= inventorySize || !occupiedSlots.add(config.slot())) {
                throw new IllegalArgumentException(
                        "invalid or duplicate inventory slot " + config.slot()
                                + " for role " + request.roleId().value()
                );
            }
            // OPTIONAL_CODEC also accepts an empty stack; on failure, the codec's error message,
            // when present, is appended to the exception text.
            DataResult<ItemStack> decoded = ItemStack.OPTIONAL_CODEC.parse(ops, config.itemStack());
            ItemStack stack = decoded.result().orElseThrow(() -> new IllegalArgumentException(
                    "invalid item stack in slot " + config.slot()
                            + " for role " + request.roleId().value()
                            + decoded.error().map(error -> ": " + error.message()).orElse("")
            ));
            assignments.add(new SlotAssignment(config.slot(), stack));
        }
        return List.copyOf(assignments);
    }

    /**
     * Pairs a target inventory slot with its decoded stack between the decoding, remapping and
     * writing steps.
     */
    private record SlotAssignment(int slot, ItemStack stack) {
    }
}
