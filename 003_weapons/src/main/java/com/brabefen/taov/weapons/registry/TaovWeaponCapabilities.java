/*
 * Exposes the inventories of seven of the mod's block entity types as NeoForge item handler
 * capabilities, which lets other blocks such as hoppers, pipes and arms reach them. The method
 * must be called from the capability registration event, which runs after the block entity types
 * exist, because each get reads an entry from TaovWeaponBlockEntities.
 */
package com.brabefen.taov.weapons.registry;

import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

import org.jetbrains.annotations.NotNull;

public final class TaovWeaponCapabilities {
    private TaovWeaponCapabilities() {
    }

    /**
     * Each provider ignores side, so every face and the null side expose the same whole inventory.
     */
    public static void register(@NotNull RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.MACHINE_GUN.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );

        // The control seat machine gun is registered separately because it has its own block
        // entity type.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );

        // Gun ammo is also reachable by arms through a deposit-only point.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.GUN_AMMO.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );

        // The rocket pod's inventory backs the arm point, which allows both insertion and
        // extraction.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.ROCKET_POD.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );

        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.ROCKET_RACK.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );

        // The hellfire rack, tau rack and rocket rack all follow the same provider shape.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.HELLFIRE_RACK.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );

        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                TaovWeaponBlockEntities.TAU_RACK.get(),
                (blockEntity, side) -> blockEntity.inventory()
        );
    }
}
