/*
 * Drives the client side of seat-mounted optics for the local player seated in a control chair. It
 * tracks whether the scope is on and a zoom level for each of first- and third-person
 * presentation, and from these supplies a narrower FOV, a matching mouse sensitivity and a camera
 * pose placed at the scope origin. Raw chair key and scroll events toggle the scope, change zoom
 * and send serverbound range requests. Most paths first check that the chair snapshot belongs to
 * the local player and the seat SeatOpticsClientService reports, with an active candidate; the
 * scope is switched off when that fails.
 */
package com.brabefen.taov.core.seatoptics.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.brabefen.synaxis.api.controlchair.ControlChairInputManager;
import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawKeyEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseScrollEvent;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.synaxis.foundation.camera.client.ClientViewSamples;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.core.seatoptics.network.ServerboundSeatOpticsRangeRequestPayload;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class SeatOpticsCameraRuntime {
    /**
     * The defaults are C to toggle the scope and X to request a range. Both bindings are tested
     * with matches against raw chair key events in onRawKey.
     */
    private static final KeyMapping TOGGLE_SCOPE = new KeyMapping("key.taov_core.seat_scope_toggle", InputConstants.Type.KEYSYM, InputConstants.KEY_C, "key.categories.taov_core");
    private static final KeyMapping RANGEFINDER = new KeyMapping("key.taov_core.seat_rangefinder", InputConstants.Type.KEYSYM, InputConstants.KEY_X, "key.categories.taov_core");
    /**
     * Level 0 means no seat zoom, so the player's configured FOV applies. Levels 1 to 5 index
     * ZOOM_FOV_DEGREES shifted down by one.
     */
    private static final int PLAYER_FOV_ZOOM_LEVEL = 0;
    private static final double[] ZOOM_FOV_DEGREES = { 45.0, 30.0, 15.0, 10.0, 5.0 };
    private static boolean registered;
    private static boolean scopeEnabled;
    /**
     * The two presentations keep separate zoom levels, and a scope that is on counts as first
     * person.
     */
    private static int firstPersonZoomLevel;
    private static int thirdPersonZoomLevel;

    private SeatOpticsCameraRuntime() {
    }

    public static void register(@NotNull IEventBus modEventBus) {
        if (registered) return;
        registered = true;
        modEventBus.addListener(SeatOpticsCameraRuntime::registerKeys);
        NeoForge.EVENT_BUS.addListener(SeatOpticsCameraRuntime::onRawKey);
        NeoForge.EVENT_BUS.addListener(SeatOpticsCameraRuntime::onRawScroll);
        NeoForge.EVENT_BUS.addListener(SeatOpticsCameraRuntime::onRenderGuiLayer);
        NeoForge.EVENT_BUS.addListener(SeatOpticsCameraRuntime::onRenderHand);
    }

    /**
     * Switches the scope off whenever the chair snapshot stops accepting input, no longer matches
     * the local player's seat, or no candidate is active.
     */
    public static void clientTick() {
        SeatOpticsClientService.clientTick();
        if (!hasUsableView()) exitScope();
    }

    public static boolean scopeEnabled() {
        return scopeEnabled;
    }

    public static void onSelectedCandidateInvalidated() {
        exitScope();
    }

    public static void onSessionReplaced() {
        exitScope();
    }

    public static void onSessionInvalidated() {
        exitScope();
    }

    public static void onSelectionChanged() {
        // Zoom levels are kept across selection changes.
    }

    /**
     * Only the scope and zoom state are reset here. registered stays true, so the listeners that
     * were added once stay in place.
     */
    public static void resetForWorldUnload() {
        scopeEnabled = false;
        firstPersonZoomLevel = PLAYER_FOV_ZOOM_LEVEL;
        thirdPersonZoomLevel = PLAYER_FOV_ZOOM_LEVEL;
    }

    /**
     * Returns empty while a screen is open, without a usable view, or at level 0. Otherwise level
     * 3, for example, yields ZOOM_FOV_DEGREES[2], which is 15 degrees.
     */
    public static @NotNull OptionalDouble seatFovDegrees() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null || !hasUsableView())
            return OptionalDouble.empty();
        int level = firstPersonPresentation() ? firstPersonZoomLevel : thirdPersonZoomLevel;
        return level == PLAYER_FOV_ZOOM_LEVEL
                ? OptionalDouble.empty()
                : OptionalDouble.of(ZOOM_FOV_DEGREES[level - 1]);
    }

    public static double currentFovDegrees() {
        return seatFovDegrees().orElseGet(SeatOpticsCameraRuntime::playerConfiguredFovDegrees);
    }

    public static double applySeatZoomSensitivity(double sensitivity) {
        OptionalDouble fov = seatFovDegrees();
        if (fov.isEmpty()) return sensitivity;
        // Scales sensitivity by the FOV ratio. At a 15 degree seat FOV against a 70 degree
        // setting, a sensitivity of 0.5 becomes 0.5 × 15 / 70, about 0.107.
        return sensitivity * (fov.getAsDouble() / playerConfiguredFovDegrees());
    }

    /**
     * Returns a pose only while the scope is on, for the local player, with no screen open. It
     * also switches the scope off and returns empty when the level, the active candidate or the
     * chair snapshot is missing, or when the snapshot stops accepting input or matching the seat.
     */
    public static @NotNull Optional<CameraRenderPose> cameraPose(
            Entity entity,
            float partialTick,
            Vec3 currentPosition,
            boolean detached,
            boolean thirdPersonReverse
    ) {
        if (!scopeEnabled || !isLocalPlayer(entity) || Minecraft.getInstance().screen != null)
            return Optional.empty();
        Minecraft minecraft = Minecraft.getInstance();
        Optional<SeatOpticsClientService.Candidate> maybeCandidate =
                SeatOpticsClientService.active(partialTick);
        Optional<ControlChairInputSnapshot> maybeInput =
                ControlChairInputManager.clientSnapshot();
        if (minecraft.level == null || maybeCandidate.isEmpty() || maybeInput.isEmpty()) {
            exitScope();
            return Optional.empty();
        }
        ControlChairInputSnapshot input = maybeInput.get();
        if (!input.acceptingInput() || !matches(input)) {
            exitScope();
            return Optional.empty();
        }
        SeatOpticsClientService.Candidate candidate = maybeCandidate.get();
        // The seat's physics render view at the chair position supplies the transform the pose is
        // built around.
        PhysicsRenderView seatView = SynaxisClientPhysics.readSelfRender(
                minecraft.level,
                input.chairPos().pos(),
                partialTick
        );
        ViewPoseResolver.CapturedViewInput viewInput = ClientViewSamples.nominal(
                entity,
                partialTick,
                input.viewMode()
        );
        ViewPoseResolver.resolve(
                viewInput.mode(),
                viewInput.yaw(),
                viewInput.pitch(),
                ViewPoseResolver.renderTransform(seatView)
        );
        // The snapshot's model-space origin is mapped to world space through the candidate's scope
        // view, so the camera position follows the scope body.
        Vector3d originWorld = candidate.scopeView().modelToWorldPosition(new Vector3d(
                candidate.snapshot().originModelX(),
                candidate.snapshot().originModelY(),
                candidate.snapshot().originModelZ()
        ));
        return Optional.of(CameraRenderPose.fromView(
                new Vec3(originWorld.x(), originWorld.y(), originWorld.z()),
                viewInput.mode(),
                viewInput.yaw(),
                viewInput.pitch(),
                seatView,
                true,
                false,
                false,
                4.0
        ));
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_SCOPE);
        event.register(RANGEFINDER);
    }

    /**
     * The toggle flips state only when a candidate is active. The early return means a press that
     * matches the toggle key never also reaches the rangefinder check.
     */
    private static void onRawKey(ControlChairRawKeyEvent event) {
        ControlChairRawInputSnapshot snapshot = event.snapshot();
        if (!isLocalPlayer(event.playerId()) || !matches(snapshot) || !snapshot.acceptingInput()) return;
        if (TOGGLE_SCOPE.matches(event.key(), event.scanCode())
                && event.action() == ControlChairRawInputAction.PRESS) {
            if (SeatOpticsClientService.active(1.0F).isPresent())
                scopeEnabled = !scopeEnabled;
            return;
        }
        // Only PRESS actions count, so other actions on the key send no range request.
        if (event.action() == ControlChairRawInputAction.PRESS
                && RANGEFINDER.matches(event.key(), event.scanCode()))
            requestRangefinder();
    }

    /**
     * A positive deltaY steps one level toward a narrower FOV and a negative one steps back,
     * applied to whichever presentation is current. A zero delta changes nothing.
     */
    private static void onRawScroll(ControlChairRawMouseScrollEvent event) {
        ControlChairRawInputSnapshot snapshot = event.snapshot();
        if (!isLocalPlayer(event.playerId()) || !matches(snapshot) || !snapshot.acceptingInput()) return;
        if (SeatOpticsClientService.active(1.0F).isEmpty()) return;
        if (event.deltaY() > 0.0)
            adjustZoom(1);
        else if (event.deltaY() < 0.0)
            adjustZoom(-1);
    }

    /**
     * The vanilla crosshair is hidden whenever the seat view is usable, whether or not the scope
     * is on.
     */
    private static void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        if (hasUsableView() && VanillaGuiLayers.CROSSHAIR.equals(event.getName()))
            event.setCanceled(true);
    }

    private static void onRenderHand(RenderHandEvent event) {
        if (scopeEnabled)
            event.setCanceled(true);
    }

    /**
     * Sends the main camera's normalized look direction together with the session and source ids
     * and the scope state. Nothing is sent without a player, an active candidate or a session id,
     * or when the squared length of the look vector is below 1e-9.
     */
    private static void requestRangefinder() {
        Minecraft minecraft = Minecraft.getInstance();
        SeatOpticsClientService.Candidate candidate = SeatOpticsClientService.active(1.0F).orElse(null);
        UUIDPair ids = ids(candidate);
        if (minecraft.player == null || ids == null) return;
        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 direction = new Vec3(
                camera.getLookVector().x(),
                camera.getLookVector().y(),
                camera.getLookVector().z()
        );
        if (direction.lengthSqr() < 1.0E-9) return;
        PacketDistributor.sendToServer(new ServerboundSeatOpticsRangeRequestPayload(
                ids.sessionId(),
                ids.sourceId(),
                scopeEnabled,
                direction.normalize()
        ));
    }

    /**
     * Returns null when there is no candidate or the service reports no session.
     */
    private static UUIDPair ids(SeatOpticsClientService.Candidate candidate) {
        if (candidate == null) return null;
        return SeatOpticsClientService.sessionId()
                .map(session -> new UUIDPair(session, candidate.source().instanceId()))
                .orElse(null);
    }

    private static boolean hasUsableView() {
        ControlChairInputSnapshot snapshot = ControlChairInputManager.clientSnapshot().orElse(null);
        return snapshot != null
                && snapshot.acceptingInput()
                && matches(snapshot)
                && SeatOpticsClientService.active(1.0F).isPresent();
    }

    /**
     * Both overloads apply the same test: the snapshot names the local player, and its chair
     * position equals the seat position the service reports in the current dimension.
     */
    private static boolean matches(ControlChairInputSnapshot snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
                && minecraft.level != null
                && snapshot.playerId().equals(minecraft.player.getUUID())
                && SeatOpticsClientService.seat()
                .filter(seat -> seat.dimension().equals(minecraft.level.dimension()))
                .filter(seat -> seat.pos().equals(snapshot.chairPos().pos()))
                .isPresent();
    }

    private static boolean matches(ControlChairRawInputSnapshot snapshot) {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null
                && minecraft.level != null
                && snapshot.playerId().equals(minecraft.player.getUUID())
                && SeatOpticsClientService.seat()
                .filter(seat -> seat.dimension().equals(minecraft.level.dimension()))
                .filter(seat -> seat.pos().equals(snapshot.chairPos().pos()))
                .isPresent();
    }

    /**
     * The change goes to the first-person level when the scope is on or the camera is first
     * person, and to the third-person level otherwise.
     */
    private static void adjustZoom(int delta) {
        if (firstPersonPresentation())
            firstPersonZoomLevel = clampZoom(firstPersonZoomLevel + delta);
        else
            thirdPersonZoomLevel = clampZoom(thirdPersonZoomLevel + delta);
    }

    public static boolean firstPersonPresentation() {
        return scopeEnabled || Minecraft.getInstance().options.getCameraType().isFirstPerson();
    }

    /**
     * Keeps the level within 0 to 5. From 5 a further step up stays at 5, and from 0 a step down
     * stays at 0.
     */
    private static int clampZoom(int value) {
        return Math.max(PLAYER_FOV_ZOOM_LEVEL, Math.min(ZOOM_FOV_DEGREES.length, value));
    }

    private static void exitScope() {
        scopeEnabled = false;
    }

    /**
     * Floored at 1 so that the sensitivity ratio never divides by zero.
     */
    private static double playerConfiguredFovDegrees() {
        return Math.max(1.0, Minecraft.getInstance().options.fov().get());
    }

    /**
     * Compares by UUID, so any entity instance that carries the local player's id passes.
     */
    private static boolean isLocalPlayer(Entity entity) {
        LocalPlayer player = Minecraft.getInstance().player;
        return entity != null && player != null && entity.getUUID().equals(player.getUUID());
    }

    private static boolean isLocalPlayer(UUID playerId) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(playerId);
    }

    /**
     * Holds the session id and the candidate source's instance id for one range request.
     */
    private record UUIDPair(UUID sessionId, UUID sourceId) {
    }
}
