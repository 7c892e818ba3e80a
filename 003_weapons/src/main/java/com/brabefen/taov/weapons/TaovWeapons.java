/*
 * Entry point of the taov_weapons mod. Its constructor runs once at mod load and wires everything
 * in a fixed order: configs and scope defaults, the shared Create registrate and its language
 * data, item, entity, sound, tab and packet registration on the mod event bus, then blocks and
 * block entities under the main creative tab, and finally runtime hooks and a default targeting
 * profile. Work that must run after registration is deferred to commonSetup. Other classes reach
 * the shared registrate through getRegistrate and build namespaced ids through id.
 */
package com.brabefen.taov.weapons;

import com.mojang.logging.LogUtils;
import com.simibubi.create.foundation.data.CreateRegistrate;
import com.tterrag.registrate.providers.ProviderType;
import com.tterrag.registrate.providers.RegistrateLangProvider;
import com.tterrag.registrate.util.nullness.NonNullSupplier;
import com.brabefen.taov.core.firecontrol.TargetRelation;
import com.brabefen.taov.core.firecontrol.TargetSelector;
import com.brabefen.taov.core.firecontrol.TargetingProfile;
import com.brabefen.taov.core.firecontrol.TargetingProfiles;
import com.brabefen.taov.core.foundation.lang.TaovLangData;
import com.brabefen.taov.core.foundation.lang.TaovUiText;
import com.brabefen.taov.weapons.air.TaovAirWeaponRegistration;
import com.brabefen.taov.weapons.cannon.CbcCannonProjectileBallisticsResolver;
import com.brabefen.taov.weapons.config.TaovWeaponConfigs;
import com.brabefen.taov.weapons.content.autocannon.manager.SecondaryCannonManagerSessions;
import com.brabefen.taov.weapons.content.helm.PlayerHelmFloaterAttachments;
import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerTargetingActivityHandler;
import com.brabefen.taov.weapons.content.reaction.PayloadReactionReloadListener;
import com.brabefen.taov.weapons.content.scope.ScopeRangefinder;
import com.brabefen.taov.weapons.content.scope.ScopeRenderStyles;
import com.brabefen.taov.weapons.content.scope.ballistics.ScopeBallisticProfiles;
import com.brabefen.taov.weapons.infrastructure.network.TaovWeaponPackets;
import com.brabefen.taov.weapons.infrastructure.sable.autocannon.AutomaticSecondaryCannonControllerBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.gun.GunAmmoBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.hellfire.HellFireRackBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.machinegun.ControlSeatMachineGunBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.playercannon.PlayerCannonControllerBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.scope.ScopeBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.tau.TauRackBlueprintCompat;
import com.brabefen.taov.weapons.infrastructure.sable.weaponhud.WeaponHudBlueprintCompat;
import com.brabefen.taov.weapons.registry.TaovWeaponArmInteractionPoints;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponBlocks;
import com.brabefen.taov.weapons.registry.TaovWeaponCapabilities;
import com.brabefen.taov.weapons.registry.TaovWeaponCreativeTabs;
import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;
import com.brabefen.taov.weapons.registry.TaovWeaponEntityTypes;
import com.brabefen.taov.weapons.registry.TaovWeaponItems;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;
import com.brabefen.taov.weapons.weaponhud.WeaponHudSourceRegistration;
import com.brabefen.taov.weapons.weaponhud.WeaponHudWeaponEvents;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@Mod("taov_weapons")
public final class TaovWeapons {
    public static final String MOD_ID = "taov_weapons";
    public static final String MOD_NAME = "Taov Weapons";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final TaovUiText UI_TEXT = TaovUiText.gui(MOD_ID);

    /**
     * Memoized, so the registrate is created on the first getRegistrate call (in the constructor)
     * and every later call returns that same instance.
     */
    private static final NonNullSupplier<CreateRegistrate> REGISTRATE = NonNullSupplier.lazy(() -> CreateRegistrate.create(MOD_ID));

    /**
     * Order matters here: the registrate's creative tab must be set before blocks are registered,
     * and listeners must be added to modEventBus before the bus fires the events they wait for.
     */
    public TaovWeapons(@NotNull IEventBus modEventBus, @NotNull ModContainer modContainer) {
        TaovWeaponConfigs.register(modContainer);
        ScopeRenderStyles.registerDefaults();
        ScopeBallisticProfiles.registerDefaults();

        // Datagen only: adds the English label for the main item group key to the generated lang
        // file.
        getRegistrate().addDataGenerator(ProviderType.LANG, provider ->
                ((RegistrateLangProvider) provider).add("itemGroup.taov_weapons.main", "Taov Weapons"));
        // Hooks the registrate into the mod bus; entries it holds are created when the bus
        // dispatches registry events.
        getRegistrate().registerEventListeners(modEventBus);

        TaovWeaponItems.register(modEventBus);
        TaovWeaponDataComponents.register(modEventBus);
        TaovWeaponEntityTypes.register(modEventBus);
        TaovWeaponSoundEvents.register(modEventBus);
        TaovWeaponCreativeTabs.register(modEventBus);
        TaovWeaponPackets.register(modEventBus);
        // Unlike its neighbours it takes no event bus.
        SecondaryCannonManagerSessions.register();
        modEventBus.addListener(TaovWeaponCreativeTabs::addItems);
        modEventBus.addListener(TaovWeaponCapabilities::register);

        // 方块注册
        getRegistrate().setCreativeTab(TaovWeaponCreativeTabs.MAIN);
        // Blocks registered from here on pick up the MAIN tab set just above, so these calls must
        // stay after setCreativeTab.
        TaovWeaponBlocks.register();
        TaovWeaponBlockEntities.register();
        TaovWeaponArmInteractionPoints.register(modEventBus);

        modEventBus.addListener(TaovWeapons::commonSetup);
        // A second lang provider callback that adds the shared manual en_us fallbacks for this
        // mod's namespace on top of the item group label.
        getRegistrate().addDataGenerator(ProviderType.LANG, provider ->
            TaovLangData.addManualEnUsFallbacks((RegistrateLangProvider) provider, MOD_ID));

        TaovAirWeaponRegistration.register();
        CbcCannonProjectileBallisticsResolver.register();
        WeaponHudWeaponEvents.register();
        InfoDisplayerTargetingActivityHandler.register();
        PayloadReactionReloadListener.register();
        // Registers a profile that selects hostile targets. Its id is in the "taov" namespace
        // rather than MOD_ID, so lookups must use taov:hostile_any.
        TargetingProfiles.register(new TargetingProfile(
                ResourceLocation.fromNamespaceAndPath("taov", "hostile_any"),
                new TargetSelector.Relation(TargetRelation.HOSTILE),
                0.0));
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the block stress impacts, blueprint compat and HUD registrations
        // until after registries are filled, and runs them on the main thread rather than the
        // parallel setup thread.
        event.enqueueWork(() -> {
            TaovWeaponBlocks.registerStressImpacts();
            PlayerHelmFloaterAttachments.register();
            TauRackBlueprintCompat.register();
            GunAmmoBlueprintCompat.register();
            HellFireRackBlueprintCompat.register();
            ControlSeatMachineGunBlueprintCompat.register();
            PlayerCannonControllerBlueprintCompat.register();
            AutomaticSecondaryCannonControllerBlueprintCompat.register();
            ScopeBlueprintCompat.register();
            WeaponHudSourceRegistration.register();
            ScopeRangefinder.register();
            WeaponHudBlueprintCompat.register();
        });
    }

    /**
     * Example: id("scope") gives taov_weapons:scope.
     */
    public static ResourceLocation id(@NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Single access point for the lazily created shared registrate.
     */
    public static CreateRegistrate getRegistrate() {
        return REGISTRATE.get();
    }
}
