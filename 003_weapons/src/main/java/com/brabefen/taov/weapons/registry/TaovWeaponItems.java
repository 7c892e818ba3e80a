/*
 * Registers the mod's tool items in a deferred item register that takes effect once register binds
 * it to the mod event bus. Every item here stacks to one. Three of them are the same helm upgrade
 * class configured with different four-number tuples, so another variant needs only a new holder
 * with its own values.
 */
package com.brabefen.taov.weapons.registry;

import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonClusterManagerItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.helm.PlayerHelmUpgradeItem;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlHatItem;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerLinkerItem;
import com.brabefen.taov.weapons.weaponhud.WeaponHudLinkerItem;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jetbrains.annotations.NotNull;

public final class TaovWeaponItems {
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "taov_weapons");

    /**
     * The first argument becomes the item's registry path. The supplier runs only when the
     * registry event fires, not when this field is initialized.
     */
    public static final DeferredHolder<Item, CreativeMunitionItem> CREATIVE_MUNITION =
            ITEMS.register("creative_munition",
                    () -> new CreativeMunitionItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, PlayerCannonControllerLinkerItem> PLAYER_CANNON_CONTROLLER_LINKER =
            ITEMS.register("player_cannon_controller_linker",
                    () -> new PlayerCannonControllerLinkerItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, SecondaryCannonClusterManagerItem> SECONDARY_CANNON_CLUSTER_MANAGER =
            ITEMS.register("secondary_cannon_cluster_manager",
                    () -> new SecondaryCannonClusterManagerItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, NavalFireControlHatItem> NAVAL_FIRE_CONTROL_HAT =
            ITEMS.register("naval_fire_control_hat",
                    () -> new NavalFireControlHatItem(new Item.Properties().stacksTo(1)));

    public static final DeferredHolder<Item, WeaponHudLinkerItem> WEAPON_HUD_LINKER =
            ITEMS.register("weapon_hud_linker",
                    () -> new WeaponHudLinkerItem(new Item.Properties().stacksTo(1)));

    /**
     * The four doubles go straight to PlayerHelmUpgradeItem's constructor, which gives each one
     * its meaning. The three helm holders differ only in these numbers and their ids.
     */
    public static final DeferredHolder<Item, PlayerHelmUpgradeItem> PLAYER_HELM_ACCELERATION_UPGRADE =
            ITEMS.register("player_helm_acceleration_upgrade",
                    () -> new PlayerHelmUpgradeItem(new Item.Properties().stacksTo(1), 0.75, 2.2, 2.5, 1.0));

    /**
     * Compared with the acceleration upgrade, this one raises the first and fourth values (to 1.3
     * and 1.8) and lowers the second and third (to 0.75 and 1.0).
     */
    public static final DeferredHolder<Item, PlayerHelmUpgradeItem> PLAYER_HELM_SPEED_UPGRADE =
            ITEMS.register("player_helm_speed_upgrade",
                    () -> new PlayerHelmUpgradeItem(new Item.Properties().stacksTo(1), 1.3, 0.75, 1.0, 1.8));

    /**
     * Every value here is at or below 1.0, and its fourth value (0.6) is the smallest of the three
     * upgrades.
     */
    public static final DeferredHolder<Item, PlayerHelmUpgradeItem> PLAYER_HELM_PIVOT_UPGRADE =
            ITEMS.register("player_helm_pivot_upgrade",
                    () -> new PlayerHelmUpgradeItem(new Item.Properties().stacksTo(1), 0.9, 1.0, 0.85, 0.6));

    private TaovWeaponItems() {
    }

    public static void register(@NotNull IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
