/*
 * Acts as the static entry point for the arcade client. It holds one state object that bundles the
 * view store, presentation host, scope controller and services, and it rebuilds that state from
 * scratch on reset. Incoming view patches go into the store; once a patch is accepted, the scope
 * controller reconciles against the current component plan and may send view scopes to the server.
 * Plans, UI events, ticks and commands all go to the current state, so they use whatever the
 * latest reset built. Logging out triggers that reset, which also clears the static client caches.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.taov.arcade.acoustic.client.AcousticClientRuntime;
import com.brabefen.taov.arcade.acoustic.client.AcousticProfileManager;
import com.brabefen.taov.arcade.acoustic.definition.AcousticViewTypes;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ArcadeClientServices;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientModeModule;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientPresentationHost;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientPresentationRegistry;
import com.brabefen.taov.arcade.infrastructure.client.presentation.HudPlan;
import com.brabefen.taov.arcade.infrastructure.client.presentation.MainScreenPlan;
import com.brabefen.taov.arcade.infrastructure.client.ui.CaptureClientModule;
import com.brabefen.taov.arcade.infrastructure.client.ui.FleetClientModule;
import com.brabefen.taov.arcade.infrastructure.client.ui.TdmClientModule;
import com.brabefen.taov.arcade.infrastructure.client.ui.TutorialClientModule;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundArcadeViewScopesPayload;
import com.brabefen.taov.arcade.runtime.session.client.ClientPatchApplyResult;
import com.brabefen.taov.arcade.runtime.session.client.ClientViewStore;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientComponentPlan;
import com.brabefen.taov.arcade.runtime.session.client.presentation.ClientScopeController;
import com.brabefen.taov.arcade.runtime.session.command.ClientCommandEnvelope;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventEnvelope;
import com.brabefen.taov.arcade.runtime.uievent.ClientUiEventTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.CommonViewTypes;
import com.brabefen.taov.arcade.runtime.view.ViewDataTypeRegistry;
import com.brabefen.taov.arcade.runtime.view.ViewPatch;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ArcadeClientSession {
    /**
     * Prevents listeners from being added twice if registerEvents is called again.
     */
    private static boolean eventsRegistered;
    /**
     * Built when the class initializes, so the accessors work even before registerEvents runs.
     */
    private static ClientState state = createState();

    private ArcadeClientSession() {
    }

    public static void registerEvents() {
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;
        NeoForge.EVENT_BUS.addListener(ArcadeClientSession::onLoggingOut);
        // The acoustic profile manager is registered for resource reloads only when the resource
        // manager is reloadable; otherwise it is not registered at all.
        if (Minecraft.getInstance().getResourceManager() instanceof ReloadableResourceManager reloadable) {
            reloadable.registerReloadListener(AcousticProfileManager.INSTANCE);
        }
        ArcadeSeatCameraRuntime.registerEvents();
    }

    public static void accept(ViewPatch patch) {
        var result = state.store.apply(patch);
        // EMPTY counts as success; any other result that isn't APPLIED is shown in chat with the
        // patch revision, and scope reconciliation is skipped.
        if (result != ClientPatchApplyResult.APPLIED && result != ClientPatchApplyResult.EMPTY) {
            chat("[Arcade v4] patch rejected: " + result + " revision=" + patch.revision());
            return;
        }
        // The callback is the only path by which scope changes reach the server; whether it runs
        // is up to the scope controller.
        state.scopes.reconcile(plan(), scopes -> PacketDistributor.sendToServer(new ServerboundArcadeViewScopesPayload(scopes)));
    }

    public static ClientViewStore store() {
        return state.store;
    }

    public static ClientComponentPlan plan() {
        // Plans are rebuilt from the store on every call, not cached here.
        return state.presentations.componentPlan(state.store);
    }

    public static MainScreenPlan mainScreenPlan() {
        return state.presentations.mainScreenPlan(state.store);
    }

    public static HudPlan hudPlan() {
        return state.presentations.hudPlan(state.store);
    }

    public static ArcadeClientServices services() {
        return state.services;
    }

    public static void acceptUiEvent(ClientUiEventEnvelope event) {
        state.presentations.acceptUiEvent(state.store, event);
    }

    /**
     * Seat binding expiry is checked before the camera runtime ticks, and both run before the
     * presentations and acoustics read the store.
     */
    public static void clientTick() {
        ArcadeClientSeatViewBindingService.clientTick();
        ArcadeSeatCameraRuntime.clientTick();
        state.presentations.clientTick(state.store);
        AcousticClientRuntime.INSTANCE.tick(state.store);
    }

    public static void setMainScreenOpen(boolean open) {
        state.presentations.setMainScreenOpen(state.store, open);
    }

    public static void sendCommand(ClientCommandEnvelope envelope) {
        state.services.commands().send(envelope);
    }

    public static void reset() {
        // Presentations are closed first, then every static cache is cleared, and finally a new
        // state replaces the old one.
        state.presentations.close();
        ArcadeClientBodyPoseCache.clear();
        ArcadeClientBlueprintPreviewCache.clear();
        ArcadeCrosshairWidgetClientService.clear();
        ArcadeClientSeatViewBindingService.clear();
        ArcadeSeatCameraRuntime.clear();
        AcousticClientRuntime.INSTANCE.reset();
        // A store obtained earlier from store() is left behind: later patches go only to the new
        // store.
        state = createState();
    }

    private static ClientState createState() {
        // Each state gets fresh registries, filled in the same order every time: common types,
        // acoustic types, then each module in list order.
        final var viewTypes = new ViewDataTypeRegistry();
        CommonViewTypes.registerAll(viewTypes);
        AcousticViewTypes.registerAll(viewTypes);
        final var uiEventTypes = new ClientUiEventTypeRegistry();
        List<ClientModeModule> modules = List.of(
                TdmClientModule.INSTANCE,
                CaptureClientModule.INSTANCE,
                FleetClientModule.INSTANCE,
                TutorialClientModule.INSTANCE
        );
        final var presentations = new ClientPresentationRegistry();
        // Each module adds its view types and UI event types, and registers its presentation under
        // its mode id.
        for (var module : modules) {
            module.registerViewTypes(viewTypes);
            module.registerUiEventTypes(uiEventTypes);
            presentations.register(module.modeId(), module.presentation());
        }
        // The same services object goes to the presentation host and to the state, so sendCommand
        // uses the instance the presentations see.
        final ArcadeClientServices services = new DefaultArcadeClientServices();
        return new ClientState(
                new ClientViewStore(viewTypes),
                new ClientPresentationHost(presentations, services),
                new ClientScopeController(),
                services
        );
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Logging out discards all arcade client state, so the next connection starts from an
        // empty store.
        reset();
    }

    private static void chat(String message) {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player the message is dropped.
        if (minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.literal(message), false);
        }
    }

    /**
     * Everything that reset replaces at once; it is swapped as a single reference.
     */
    private record ClientState(
            ClientViewStore store,
            ClientPresentationHost presentations,
            ClientScopeController scopes,
            ArcadeClientServices services
    ) {
    }
}
