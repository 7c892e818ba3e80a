/*
 * Declares the mod's block entity types through the shared Registrate instance and binds each type
 * to the blocks it may sit in. Where a block needs a custom client renderer, the type also gets
 * one. Registration happens as the static fields initialize, in the order they are written. Each
 * field resolves its blocks from TaovWeaponBlocks, which loads that class first. The empty
 * register method exists only so that the mod's setup can force this class to load at the right
 * moment. TaovWeaponCapabilities later reads several of these entries with get, which requires
 * that registration has already completed.
 */
package com.brabefen.taov.weapons.registry;

import com.tterrag.registrate.util.entry.BlockEntityEntry;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlockEntity;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicFuzedBlockEntity;
import com.brabefen.taov.weapons.content.gun.GunAmmoBlockEntity;
import com.brabefen.taov.weapons.content.gun.GunBlockEntity;
import com.brabefen.taov.weapons.content.gun.GunRenderer;
import com.brabefen.taov.weapons.content.hellfire.HellFireDirectorBlockEntity;
import com.brabefen.taov.weapons.content.hellfire.HellFireRackBlockEntity;
import com.brabefen.taov.weapons.content.hellfire.HellFireRackRenderer;
import com.brabefen.taov.weapons.content.helm.PlayerHelmBlockEntity;
import com.brabefen.taov.weapons.content.helm.PlayerHelmKineticPortalBlockEntity;
import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunRenderer;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.MachineGunRenderer;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlBlockEntity;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerBlockEntity;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerKineticPortalBlockEntity;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodBlockEntity;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodRenderer;
import com.brabefen.taov.weapons.content.rocketrack.RocketRackBlockEntity;
import com.brabefen.taov.weapons.content.rocketrack.RocketRackRenderer;
import com.brabefen.taov.weapons.content.scope.ScopeBlockEntity;
import com.brabefen.taov.weapons.content.scope.ScopeRenderer;
import com.brabefen.taov.weapons.content.smokelauncher.SmokeLauncherBlockEntity;
import com.brabefen.taov.weapons.content.smokelauncher.SmokeLauncherRenderer;
import com.brabefen.taov.weapons.content.tacticalmap.TacticalMapBlockEntity;
import com.brabefen.taov.weapons.content.tau.TauRackBlockEntity;
import com.brabefen.taov.weapons.content.tau.TauRackRenderer;

public final class TaovWeaponBlockEntities {
    /**
     * Two separate types, this one and the next, share the DynamicFuzedBlockEntity class but are
     * valid for different blocks.
     */
    public static final BlockEntityEntry<DynamicFuzedBlockEntity> NBT_CBC_APHE =
            TaovWeapons.getRegistrate().blockEntity("nbt_cbc_aphe_shell", DynamicFuzedBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.NBT_CBC_APHE)
                    .register();

    public static final BlockEntityEntry<DynamicFuzedBlockEntity> NBT_CBCMS_APHE =
            TaovWeapons.getRegistrate()
                    .blockEntity("nbt_dual_cannon_aphe_shell", DynamicFuzedBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.NBT_CBCMS_APHE)
                    .register();

    /**
     * The renderer factory is given as a supplier, so Registrate resolves it only when it sets up
     * client renderers.
     */
    public static final BlockEntityEntry<MachineGunBlockEntity> MACHINE_GUN = TaovWeapons.getRegistrate()
            .blockEntity("machine_gun", MachineGunBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.MACHINE_GUN)
            .renderer(() -> MachineGunRenderer::new)
            .register();

    /**
     * The scope block entity has its own renderer.
     */
    public static final BlockEntityEntry<ScopeBlockEntity> SCOPE = TaovWeapons.getRegistrate()
            .blockEntity("scope", ScopeBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.SCOPE)
            .renderer(() -> ScopeRenderer::new)
            .register();

    /**
     * The gun has its own renderer. Its ammunition block below has none and is fed through the
     * item handler capability and the arm point type.
     */
    public static final BlockEntityEntry<GunBlockEntity> GUN = TaovWeapons.getRegistrate()
            .blockEntity("gun", GunBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.GUN)
            .renderer(() -> GunRenderer::new)
            .register();

    /**
     * This entry has no renderer, so only the block's own model draws it.
     */
    public static final BlockEntityEntry<GunAmmoBlockEntity> GUN_AMMO = TaovWeapons.getRegistrate()
            .blockEntity("gun_ammo", GunAmmoBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.GUN_AMMO)
            .register();

    /**
     * This type is separate from MACHINE_GUN, with its own block and renderer, though
     * TaovWeaponCapabilities exposes an inventory for both.
     */
    public static final BlockEntityEntry<ControlSeatMachineGunBlockEntity> CONTROL_SEAT_MACHINE_GUN =
            TaovWeapons.getRegistrate().blockEntity("control_seat_machine_gun", ControlSeatMachineGunBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.CONTROL_SEAT_MACHINE_GUN)
                    .renderer(() -> ControlSeatMachineGunRenderer::new)
                    .register();

    /**
     * The rocket pod has a renderer, an item handler capability, and a plain arm interaction point
     * that allows both insertion and extraction.
     */
    public static final BlockEntityEntry<RocketPodBlockEntity> ROCKET_POD = TaovWeapons.getRegistrate()
            .blockEntity("rocket_pod", RocketPodBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.ROCKET_POD)
            .renderer(() -> RocketPodRenderer::new)
            .register();

    /**
     * Rocket rack, hellfire rack and tau rack each pair a renderer with an item handler and a
     * deposit-only arm point.
     */
    public static final BlockEntityEntry<RocketRackBlockEntity> ROCKET_RACK = TaovWeapons.getRegistrate()
            .blockEntity("rocket_rack", RocketRackBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.ROCKET_RACK)
            .renderer(() -> RocketRackRenderer::new)
            .register();

    /**
     * The smoke launcher has a renderer but is not registered as an item handler or an arm point
     * anywhere in this package.
     */
    public static final BlockEntityEntry<SmokeLauncherBlockEntity> SMOKE_LAUNCHER = TaovWeapons.getRegistrate()
            .blockEntity("smoke_launcher", SmokeLauncherBlockEntity::new)
            .validBlocks(TaovWeaponBlocks.SMOKE_LAUNCHER)
            .renderer(() -> SmokeLauncherRenderer::new)
            .register();

    /**
     * The registry id is spelled hell_fire_rack, while the arm point type uses hellfire_rack; the
     * two ids live in different registries.
     */
    public static final BlockEntityEntry<HellFireRackBlockEntity> HELLFIRE_RACK =
            TaovWeapons.getRegistrate().blockEntity("hell_fire_rack", HellFireRackBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.HELLFIRE_RACK)
                    .renderer(() -> HellFireRackRenderer::new)
                    .register();

    /**
     * The director has no renderer and no capability registered here.
     */
    public static final BlockEntityEntry<HellFireDirectorBlockEntity> HELLFIRE_DIRECTOR =
            TaovWeapons.getRegistrate().blockEntity("hell_fire_director", HellFireDirectorBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.HELLFIRE_DIRECTOR)
                    .register();

    /**
     * This type has no renderer.
     */
    public static final BlockEntityEntry<InfoDisplayerBlockEntity> INFO_DISPLAYER =
            TaovWeapons.getRegistrate().blockEntity("info_displayer", InfoDisplayerBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.INFO_DISPLAYER)
                    .register();

    /**
     * The tau rack has a renderer, an item handler capability and a deposit-only arm point.
     */
    public static final BlockEntityEntry<TauRackBlockEntity> TAU_RACK =
            TaovWeapons.getRegistrate().blockEntity("tau_rack", TauRackBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.TAU_RACK)
                    .renderer(() -> TauRackRenderer::new)
                    .register();

    /**
     * This type has no renderer.
     */
    public static final BlockEntityEntry<TacticalMapBlockEntity> TACTICAL_MAP =
            TaovWeapons.getRegistrate().blockEntity("tactical_map", TacticalMapBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.TACTICAL_MAP)
                    .register();

    /**
     * This type has no renderer.
     */
    public static final BlockEntityEntry<NavalFireControlBlockEntity> NAVAL_FIRE_CONTROL =
            TaovWeapons.getRegistrate().blockEntity("naval_fire_control", NavalFireControlBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.NAVAL_FIRE_CONTROL)
                    .register();

    /**
     * The helm has one block, while the kinetic portal type below is shared by several blocks.
     */
    public static final BlockEntityEntry<PlayerHelmBlockEntity> PLAYER_HELM =
            TaovWeapons.getRegistrate().blockEntity("player_helm", PlayerHelmBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.PLAYER_HELM)
                    .register();

    /**
     * One block entity type serves all five portal blocks, so a block placed from any of them
     * creates a PlayerHelmKineticPortalBlockEntity. Adding a new portal block needs it listed here
     * too.
     */
    public static final BlockEntityEntry<PlayerHelmKineticPortalBlockEntity> PLAYER_HELM_KINETIC_PORTAL =
            TaovWeapons.getRegistrate().blockEntity("player_helm_kinetic_portal", PlayerHelmKineticPortalBlockEntity::new)
                    .validBlocks(
                            TaovWeaponBlocks.PLAYER_HELM_KINETIC_PORTAL,
                            TaovWeaponBlocks.PRIMARY_PLAYER_HELM_KINETIC_PORTAL,
                            TaovWeaponBlocks.ECONOMY_PLAYER_HELM_KINETIC_PORTAL,
                            TaovWeaponBlocks.ENHANCED_PLAYER_HELM_KINETIC_PORTAL,
                            TaovWeaponBlocks.HEAVY_PLAYER_HELM_KINETIC_PORTAL
                    )
                    .register();

    /**
     * Player cannon controller, automatic secondary controller and the controller portal each get
     * their own type, with no renderer.
     */
    public static final BlockEntityEntry<PlayerCannonControllerBlockEntity> PLAYER_CANNON_CONTROLLER =
            TaovWeapons.getRegistrate()
                    .blockEntity("player_cannon_controller", PlayerCannonControllerBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.PLAYER_CANNON_CONTROLLER)
                    .register();

    public static final BlockEntityEntry<AutomaticSecondaryCannonControllerBlockEntity> AUTOMATIC_SECONDARY_CANNON_CONTROLLER =
            TaovWeapons.getRegistrate()
                    .blockEntity("automatic_secondary_cannon_controller", AutomaticSecondaryCannonControllerBlockEntity::new)
                    .validBlocks(TaovWeaponBlocks.AUTOMATIC_SECONDARY_CANNON_CONTROLLER)
                    .register();

    public static final BlockEntityEntry<PlayerCannonControllerKineticPortalBlockEntity> PLAYER_CANNON_CONTROLLER_KINETIC_PORTAL =
            TaovWeapons.getRegistrate()
                    .blockEntity(
                            "player_cannon_controller_kinetic_portal",
                            PlayerCannonControllerKineticPortalBlockEntity::new
                    )
                    .validBlocks(TaovWeaponBlocks.PLAYER_CANNON_CONTROLLER_KINETIC_PORTAL)
                    .register();

    /**
     * Never instantiated; the class only holds the entries.
     */
    private TaovWeaponBlockEntities() {
    }

    /**
     * The body is empty on purpose: calling any static method loads the class, which runs every
     * field initializer above and so registers all the entries.
     */
    public static void register() {
    }
}
