/*
 * Mod entry point that wires the arcade module into NeoForge loading. The constructor registers
 * configs, then content registries and network packets against the mod event bus, then handlers
 * whose register calls take no bus. It adds client-only session and UI hooks only on a physical
 * client. It then subscribes listeners for creative tab contents, data generation and common
 * setup, and the setup listener defers the compatibility and runtime service registrations onto
 * the main thread. The static id helper builds resource locations under the module's namespace.
 */
package com.brabefen.taov.arcade;

import com.mojang.logging.LogUtils;
import com.brabefen.taov.arcade.acoustic.server.AcousticDefinitionParsers;
import com.brabefen.taov.arcade.config.TaovArcadeConfigs;
import com.brabefen.taov.arcade.datagen.TaovArcadeDataGenerators;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.ui.ArcadeClientUiEvents;
import com.brabefen.taov.arcade.infrastructure.command.ArcadeCommands;
import com.brabefen.taov.arcade.infrastructure.compat.cbc.ArcadeCbcCompat;
import com.brabefen.taov.arcade.infrastructure.firecontrol.ArcadeFireControlTargets;
import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlocks;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeCreativeTabs;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeItems;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeSoundEvents;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeSableForceLoadTickets;
import com.brabefen.taov.arcade.infrastructure.sable.create.CreateMechanicalArmBlueprintCompat;
import com.brabefen.taov.arcade.infrastructure.sable.deploy.ArcadeDeployAreaMarkerBlueprintCompat;
import com.brabefen.taov.arcade.infrastructure.sable.mount.ArcadeSeatMarkerBlueprintCompat;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeScopeRangefinder;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerEvents;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeTargetingActivityHandler;
import com.brabefen.taov.arcade.infrastructure.shaolib.ArcadeBodyResistanceModifierProviders;
import com.brabefen.taov.core.foundation.lang.TaovUiText;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@Mod(TaovArcade.MOD_ID)
public final class TaovArcade {

    public static final String MOD_ID = "taov_arcade";
    public static final String MOD_NAME = "Taov Arcade";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final TaovUiText UI_TEXT = TaovUiText.gui(MOD_ID);

    public TaovArcade(@NotNull IEventBus modEventBus, @NotNull ModContainer modContainer) {
        // This runs first, and configs are tied to the mod container rather than to the event bus.
        TaovArcadeConfigs.register(modContainer);

        ArcadeBlocks.register(modEventBus);
        ArcadeBlockEntities.register(modEventBus);
        ArcadeItems.register(modEventBus);
        ArcadeSoundEvents.register(modEventBus);
        ArcadeCreativeTabs.register(modEventBus);
        ArcadePackets.register(modEventBus);

        ArcadeServerEvents.register();
        ArcadeFireControlTargets.register();
        ArcadeTargetingActivityHandler.register();
        AcousticDefinitionParsers.registerBuiltins();
        ArcadeCommands.registerEvents();
        // dist reports the physical side, and keeping these calls inside the check stops
        // client-only classes from being loaded on a dedicated server.
        if (FMLEnvironment.dist.isClient()) {
            ArcadeClientSession.registerEvents();
            ArcadeClientUiEvents.register(modEventBus);
        }

        // Each listener's event type is taken from its method's parameter, so every method
        // referenced here must accept exactly one event argument.
        modEventBus.addListener(ArcadeCreativeTabs::addItems);
        modEventBus.addListener(TaovArcadeDataGenerators::gatherData);
        modEventBus.addListener(TaovArcade::commonSetup);
    }

    private static void commonSetup(FMLCommonSetupEvent event) {
        // Common setup can run in parallel with other mods, so enqueueWork defers these
        // registrations to run afterwards on the main thread, one after another in the order
        // written.
        event.enqueueWork(() -> {
            ArcadeBodyRuntimeAttachmentService.register();
            ArcadeBodyResistanceModifierProviders.register();
            ArcadeSableForceLoadTickets.register();
            CreateMechanicalArmBlueprintCompat.register();
            ArcadeSeatMarkerBlueprintCompat.register();
            ArcadeDeployAreaMarkerBlueprintCompat.register();
            ArcadeCbcCompat.register();
            ArcadeScopeRangefinder.register();
        });
    }

    /**
     * For example, id("scope") yields taov_arcade:scope, and a path with characters not allowed in
     * a resource location makes fromNamespaceAndPath throw.
     */
    public static @NotNull ResourceLocation id(@NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }

}
