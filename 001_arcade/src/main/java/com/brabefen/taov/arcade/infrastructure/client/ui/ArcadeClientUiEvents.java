/*
 * Wires client-side input, rendering and commands into NeoForge events. register takes the mod
 * event bus for key-mapping and block-entity-renderer registration, and adds the tick, GUI-render
 * and client-command listeners to the game bus. Each client tick first advances screen bookkeeping
 * and client services, then drains queued key clicks for the main screen and quick mount. The HUD
 * is drawn after the vanilla GUI through ArcadeHudHost, which is given the scoreboard key's held
 * state.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui;

import com.mojang.blaze3d.platform.InputConstants;
import com.brabefen.taov.arcade.content.floatingtext.FloatingTextBlockEntityRenderer;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeClientSession;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeCrosshairWidgetClientService;
import com.brabefen.taov.arcade.infrastructure.client.ArcadeSeatCameraRuntime;
import com.brabefen.taov.arcade.infrastructure.client.BodyClusterRelocatorClientStatus;
import com.brabefen.taov.arcade.infrastructure.client.ui.debug.ArcadeDebugScreen;
import com.brabefen.taov.arcade.infrastructure.client.ui.hud.ArcadeHudHost;
import com.brabefen.taov.arcade.infrastructure.client.ui.screen.ArcadeMainScreen;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArcadeQuickMountPayload;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

public final class ArcadeClientUiEvents {
    /**
     * Default key G; each click toggles the main arcade screen in onClientTick.
     */
    private static final KeyMapping OPEN_ARCADE_UI = new KeyMapping(
            "key.taov_arcade.open_arcade_ui",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.taov_arcade"
    );
    /**
     * Polled with isDown every frame in onRenderGuiPost, so the scoreboard state follows the key
     * while it is held, unlike the click-driven keys.
     */
    private static final KeyMapping SHOW_TDM_SCOREBOARD = new KeyMapping(
            "key.taov_arcade.show_tdm_scoreboard",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_GRAVE_ACCENT,
            "key.categories.taov_arcade"
    );
    /**
     * Default key F; a click sends a quick-mount request to the server.
     */
    private static final KeyMapping QUICK_MOUNT = new KeyMapping(
            "key.taov_arcade.quick_mount",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.taov_arcade"
    );

    /**
     * Set by the first register call, so repeated calls do not add duplicate listeners.
     */
    private static boolean registered;

    private ArcadeClientUiEvents() {
    }

    public static void register(IEventBus modEventBus) {
        if (registered) {
            return;
        }
        registered = true;
        modEventBus.addListener(ArcadeClientUiEvents::registerKeyMappings);
        modEventBus.addListener(ArcadeClientUiEvents::registerBlockEntityRenderers);
        // Key mappings and renderers are mod-bus registration events, while tick, GUI render and
        // client commands are game-bus events.
        NeoForge.EVENT_BUS.addListener(ArcadeClientUiEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(ArcadeClientUiEvents::onRenderGuiPost);
        NeoForge.EVENT_BUS.addListener(ArcadeClientUiEvents::registerClientCommands);
    }

    /**
     * /taov_arcade debug_screen opens the debug panel. The client tree shares the taov_arcade
     * root; every other subcommand still goes to the server.
     */
    private static void registerClientCommands(RegisterClientCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("taov_arcade")
                .then(Commands.literal("debug_screen").executes(context -> {
                    Minecraft.getInstance().setScreen(new ArcadeDebugScreen());
                    // Brigadier treats a positive return value as success.
                    return 1;
                })));
    }

    private static void registerBlockEntityRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(
                ArcadeBlockEntities.FLOATING_TEXT.get(),
                FloatingTextBlockEntityRenderer::new
        );
    }

    private static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_ARCADE_UI);
        event.register(SHOW_TDM_SCOREBOARD);
        event.register(QUICK_MOUNT);
        // Seat-camera key mappings are added in the same registration event.
        ArcadeSeatCameraRuntime.registerKeyMappings(event);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        // Screen bookkeeping and client services tick before the player check, so they still run
        // when no player is loaded.
        ArcadeMainScreen.tick(Minecraft.getInstance().screen);
        BattleSummaryScreen.tick(Minecraft.getInstance().screen);
        ArcadeClientSession.clientTick();
        ArcadeCrosshairWidgetClientService.clientTick();
        BodyClusterRelocatorClientStatus.clientTick();
        if (Minecraft.getInstance().player == null) {
            return;
        }
        // Queued clicks are handled in turn. If the main screen is open it closes and the method
        // returns, which leaves any quick-mount clicks queued for a later tick. With no screen
        // open, the main screen opens. With some other screen open, the click is consumed and
        // ignored.
        while (OPEN_ARCADE_UI.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null) {
                return;
            }
            if (ArcadeMainScreen.isOpen(minecraft.screen)) {
                ArcadeMainScreen.close();
                return;
            }
            if (minecraft.screen == null) {
                ArcadeMainScreen.open();
            }
        }
        // Clicks made while a screen is open or without a player are consumed and dropped, not
        // kept for later.
        while (QUICK_MOUNT.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player != null && minecraft.screen == null) {
                PacketDistributor.sendToServer(new ServerboundArcadeQuickMountPayload());
            }
        }
    }

    private static void onRenderGuiPost(RenderGuiEvent.Post event) {
        // Passes the held state of the scoreboard key and this frame's partial tick to the HUD
        // host.
        ArcadeHudHost.render(
                event.getGuiGraphics(),
                SHOW_TDM_SCOREBOARD.isDown(),
                event.getPartialTick().getGameTimeDeltaPartialTick(false)
        );
    }
}
