/*
 * Holds ammo items for a linked gun and tells that gun where the ammo sits. The inventory and the
 * gun position are StateSchema fields that are persisted and synced to UI and render. Their bound
 * getters and setters turn saved or edited state into field updates and rebinding. Whenever the
 * link is set, the server initializes, or the inventory changes, bindLinkedGun writes this block's
 * offset from the gun into the gun's tracked ammo offset.
 */
package com.brabefen.taov.weapons.content.gun;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.state.InventoryStateSnapshots;
import com.brabefen.taov.weapons.state.TaovWeaponStateKeys;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public class GunAmmoBlockEntity
        extends OnPhysicsBodyBlockEntity
        implements GunAmmoInventory.Owner {
    public static final StateKey<List<ItemStack>> INVENTORY = TaovWeaponStateKeys.itemStackList(TaovWeapons.id("gun_ammo/inventory"));
    /**
     * BlockPos.ZERO doubles as "no gun linked"; bindLinkedGun skips that value.
     */
    public static final StateKey<BlockPos> LINKED_GUN = StateKey.blockPos(
            TaovWeapons.id("gun_ammo/linked_gun"),
            BlockPos.ZERO
    );
    /**
     * A command that writes LINKED_GUN; it is registered as a field setter in defineBodyCommands.
     */
    public static final CommandKey<BlockPos> SET_LINKED_GUN = CommandKey.fromState(
            TaovWeapons.id("gun_ammo/set_linked_gun"),
            LINKED_GUN
    );

    private final GunAmmoInventory inventory = new GunAmmoInventory(this);
    /**
     * This is true only while a snapshot is being applied, so that the writes are not reported
     * back as fresh changes.
     */
    private boolean loadingInventory;
    private BlockPos linkedGun = BlockPos.ZERO;

    public GunAmmoBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public GunAmmoBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.GUN_AMMO.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Gun Ammo";
    }

    public @NotNull GunAmmoInventory inventory() {
        return inventory;
    }

    public @NotNull BlockPos linkedGun() {
        return linkedGun;
    }

    /**
     * This is also the state field's setter, so loaded or remotely edited links are marked dirty
     * and rebound as well.
     */
    public void setLinkedGun(@NotNull BlockPos pos) {
        applyLinkedGun(pos);
        markStateDirty(LINKED_GUN);
        bindLinkedGun();
    }

    public @NotNull Vector3d chainOutOffset() {
        // The result is half of the local left vector, written into a new vector; for a unit
        // leftLocal, that is 0.5 blocks to the left.
        return leftLocal().mul(0.5, new Vector3d());
    }

    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder builder) {
        builder.field(INVENTORY)
                .persistent()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::inventorySnapshot, this::applyInventorySnapshot);
        // Editable lets UI or command edits reach setLinkedGun; validate rejects a null position
        // first.
        builder.field(LINKED_GUN)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::linkedGun, this::setLinkedGun);
    }

    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_LINKED_GUN, LINKED_GUN);
    }

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        // Network infrastructure is set up before the UI that depends on it is built.
        ensureNetworkInfrastructure();
        return GunAmmoUiRenderer.render(this, player);
    }

    @Override
    protected void serverInitialize() {
        // If saved state was applied before a level was set, bindLinkedGun returned early; this
        // call repeats the binding on the server.
        bindLinkedGun();
    }

    @Override
    public void onInventoryChanged() {
        // While a snapshot is being applied, slot writes do not re-mark state dirty or rebind.
        if (loadingInventory) {
            return;
        }
        setChanged();
        markStateDirty(INVENTORY);
        bindLinkedGun();
    }

    public void dropInventory() {
        // Items are dropped only on the server and only with a level.
        if (level == null || level.isClientSide()) {
            return;
        }
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                // A copy is dropped and the slot is then cleared, so the same stack is not left
                // both in the world and in the inventory.
                Containers.dropItemStack(
                        level,
                        worldPosition.getX(),
                        worldPosition.getY(),
                        worldPosition.getZ(),
                        stack.copy()
                );
                inventory.setStackInSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    private void bindLinkedGun() {
        if (level == null || linkedGun.equals(BlockPos.ZERO)) {
            return;
        }
        if (level.getBlockEntity(linkedGun) instanceof GunBlockEntity gun) {
            // The offset is the ammo position minus the gun position; for example, ammo at
            // (10,64,5) and a gun at (8,64,5) give (2,0,0).
            gun.setTrackedAmmoOffset(worldPosition.subtract(gun.getBlockPos()));
        }
    }

    private @NotNull List<ItemStack> inventorySnapshot() {
        // Snapshots cover nine slots, and applyInventorySnapshot uses the same count.
        return InventoryStateSnapshots.snapshot(inventory, 9);
    }

    private void applyInventorySnapshot(@NotNull List<ItemStack> snapshot) {
        // try/finally clears the flag even if apply throws; otherwise every later inventory change
        // would be ignored.
        loadingInventory = true;
        try {
            InventoryStateSnapshots.apply(inventory, 9, snapshot);
        } finally {
            loadingInventory = false;
        }
    }

    private void applyLinkedGun(@NotNull BlockPos pos) {
        // An immutable copy is stored so that a mutable position passed in cannot change the link
        // afterwards.
        linkedGun = pos.immutable();
    }
}
