/*
 * Holds client-side seat camera state for a player sitting in a control chair that has a seat-view
 * binding. Raw chair key and scroll events toggle a scope, step zoom levels and send rangefinder
 * requests to the server. Render hooks read the resulting FOV, mouse sensitivity, scoped camera
 * pose and rangefinder distance. All of this lives in static fields shared by those paths. Most
 * queries first check that the active binding agrees with the chair input snapshot on dimension,
 * local player and chair position. clientTick and the session-ended listener clear scope and
 * rangefinder state once that agreement is lost.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.brabefen.synaxis.api.controlchair.ControlChairInputManager;
import com.brabefen.synaxis.api.controlchair.ControlChairInputSnapshot;
import com.brabefen.synaxis.api.controlchair.event.ControlChairEventSource;
import com.brabefen.synaxis.api.controlchair.event.ControlChairSessionEndedEvent;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputSnapshot;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawKeyEvent;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawMouseScrollEvent;
import com.brabefen.synaxis.foundation.camera.ViewPoseResolver;
import com.brabefen.synaxis.foundation.camera.client.CameraRenderPose;
import com.brabefen.synaxis.foundation.camera.client.ClientViewSamples;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatRangefinderResultPayload;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundSeatViewBindingHeartbeatPayload;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundSeatRangefinderRequestPayload;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

public final class ArcadeSeatCameraRuntime {
    private static final KeyMapping TOGGLE_SCOPE = new KeyMapping(
            "key.taov_arcade.seat_scope_toggle",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.taov_arcade"
    );
    private static final KeyMapping RANGEFINDER = new KeyMapping(
            "key.taov_arcade.seat_rangefinder",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_X,
            "key.categories.taov_arcade"
    );
    /**
     * Zoom index 0 means "use the player's own FOV". Indices 1 to 5 select ZOOM_FOV_DEGREES[index
     * - 1], so the table's first entry belongs to index 1.
     */
    private static final int PLAYER_FOV_ZOOM_LEVEL = 0;
    private static final double[] ZOOM_FOV_DEGREES = {45.0, 30.0, 15.0, 10.0, 5.0};
    private static final int DEFAULT_NORMAL_ZOOM_LEVEL = PLAYER_FOV_ZOOM_LEVEL;
    private static final int DEFAULT_SCOPE_ZOOM_LEVEL = PLAYER_FOV_ZOOM_LEVEL;

    private static boolean eventsRegistered;
    private static boolean scopeEnabled;
    /**
     * Normal and scoped views keep separate zoom indices, and clear() resets neither, so both
     * survive leaving and re-entering a seat.
     */
    private static int normalZoomLevelIndex = DEFAULT_NORMAL_ZOOM_LEVEL;
    private static int scopeZoomLevelIndex = DEFAULT_SCOPE_ZOOM_LEVEL;
    /**
     * Last rangefinder hit, tagged with the level, body and mount it was measured for, so a
     * reading from another binding is not shown.
     */
    private static RangefinderSample rangefinderSample;

    private ArcadeSeatCameraRuntime() {
    }

    /**
     * Guarded so repeated calls add the listeners only once. A second registration would run each
     * key handler twice, making every scope toggle cancel itself.
     */
    public static void registerEvents() {
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;
        NeoForge.EVENT_BUS.addListener(ArcadeSeatCameraRuntime::onControlChairRawKey);
        NeoForge.EVENT_BUS.addListener(ArcadeSeatCameraRuntime::onControlChairRawScroll);
        NeoForge.EVENT_BUS.addListener(ArcadeSeatCameraRuntime::onControlChairSessionEnded);
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_SCOPE);
        event.register(RANGEFINDER);
    }

    /**
     * Drops scope and rangefinder state on any tick where binding and chair snapshot stop
     * agreeing, so the scope does not linger after leaving the seat.
     */
    public static void clientTick() {
        if (!hasUsableBindingAndSnapshot()) {
            clear();
        }
    }

    public static void clear() {
        scopeEnabled = false;
        rangefinderSample = null;
    }

    public static boolean scopeEnabled() {
        return scopeEnabled;
    }

    public static boolean hasUsableSeatView() {
        return hasUsableBindingAndSnapshot();
    }

    /**
     * Empty tells the caller to keep its normal FOV: a screen is open, the seat does not match, or
     * the active zoom index is 0.
     */
    public static @NotNull OptionalDouble seatFovDegrees() {
        if (Minecraft.getInstance().screen != null || !hasUsableBindingAndSnapshot()) {
            return OptionalDouble.empty();
        }
        return activeFovDegrees();
    }

    public static @NotNull OptionalDouble seatMouseSensitivityMultiplier() {
        if (Minecraft.getInstance().screen != null || !hasUsableBindingAndSnapshot()) {
            return OptionalDouble.empty();
        }
        var activeFov = activeFovDegrees();
        if (activeFov.isEmpty()) {
            return OptionalDouble.empty();
        }
        // Scales sensitivity by the zoom ratio. A 15 degree zoom with a 70 degree player FOV gives
        // 15 / 70 ≈ 0.21, so aiming slows as the view narrows.
        return OptionalDouble.of(activeFov.getAsDouble() / playerConfiguredFovDegrees());
    }

    public static double applySeatZoomSensitivity(double sensitivity) {
        var multiplier = seatMouseSensitivityMultiplier();
        return multiplier.isPresent() ? sensitivity * multiplier.getAsDouble() : sensitivity;
    }

    public static @NotNull OptionalDouble rangefinderDistanceMeters() {
        var binding = ArcadeClientSeatViewBindingService.active();
        if (binding.isEmpty() || !rangefinderEnabled(binding.get())) {
            return OptionalDouble.empty();
        }
        // A sample from another level, body or mount stays stored but hidden here.
        if (rangefinderSample == null || !rangefinderSample.matches(binding.get())) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(rangefinderSample.distance());
    }

    public static void acceptRangefinderResult(@NotNull ClientboundSeatRangefinderResultPayload payload) {
        var binding = ArcadeClientSeatViewBindingService.active();
        // Results are dropped unless they belong to the binding active when they arrive. A miss
        // clears the old reading instead of leaving a stale distance.
        if (binding.isEmpty() || !matches(payload, binding.get())) {
            return;
        }
        if (!payload.hit()) {
            rangefinderSample = null;
            return;
        }
        rangefinderSample = RangefinderSample.from(payload);
    }

    public static @NotNull Optional<CameraRenderPose> cameraPose(
            Entity entity,
            float partialTick,
            Vec3 currentPosition,
            boolean detached,
            boolean thirdPersonReverse
    ) {
        // Only the scoped view replaces the camera. Otherwise empty is returned and the caller
        // keeps its own pose, with only the FOV changes applied.
        if (!scopeEnabled || !isLocalPlayer(entity) || Minecraft.getInstance().screen != null) {
            return Optional.empty();
        }
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return Optional.empty();
        }
        var maybeBinding = ArcadeClientSeatViewBindingService.active();
        var maybeSnapshot = ControlChairInputManager.clientSnapshot();
        // A vanished binding or snapshot resets scope state. A mere mismatch below only skips this
        // frame.
        if (maybeBinding.isEmpty() || maybeSnapshot.isEmpty()) {
            clear();
            return Optional.empty();
        }
        var binding = maybeBinding.get();
        var snapshot = maybeSnapshot.get();
        if (!matches(binding, snapshot) || !snapshot.acceptingInput()) {
            return Optional.empty();
        }
        // Both the seat body and the origin body need an available render sample at this partial
        // tick; if either is missing, no scoped pose is produced.
        var seatView = readRender(minecraft, binding.bodyId(), partialTick).orElse(null);
        var originView = readRender(minecraft, binding.originBodyId(), partialTick).orElse(null);
        if (seatView == null || originView == null) {
            return Optional.empty();
        }
        var viewInput = ClientViewSamples.nominal(entity, partialTick, snapshot.viewMode());
        // Yaw and pitch come from the entity's nominal view and are resolved against the seat
        // body's render transform, so the forward vector follows the moving seat.
        var resolved = ViewPoseResolver.resolve(
                viewInput.mode(),
                viewInput.yaw(),
                viewInput.pitch(),
                ViewPoseResolver.renderTransform(seatView)
        );
        var originWorld = originView.modelToWorldPosition(new Vector3d(
                binding.originModelX(),
                binding.originModelY(),
                binding.originModelZ()
        ));
        // Places the camera cameraRadius along the resolved forward vector from the origin point,
        // writing into originWorld. For example, origin (10, 64, 5), forward (0, 0, 1) and radius
        // 2 give (10, 64, 7).
        var cameraPosition = originWorld.fma(binding.cameraRadius(), resolved.absForward());
        return Optional.of(CameraRenderPose.fromView(
                toVec3(cameraPosition),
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

    private static void onControlChairRawKey(ControlChairRawKeyEvent event) {
        var snapshot = event.snapshot();
        if (!isLocalPlayer(event.playerId())
                || !matchesActiveBinding(snapshot)
                || !snapshot.acceptingInput()) {
            return;
        }
        // Only a press toggles, so key repeats and releases do nothing. The toggle is checked
        // first, so a key bound to both actions never also fires the rangefinder.
        if (TOGGLE_SCOPE.matches(event.key(), event.scanCode()) && event.action() == ControlChairRawInputAction.PRESS) {
            scopeEnabled = !scopeEnabled;
            return;
        }
        if (event.action() != ControlChairRawInputAction.PRESS) {
            return;
        }
        if (RANGEFINDER.matches(event.key(), event.scanCode())) {
            requestRangefinder();
        }
    }

    private static void onControlChairRawScroll(ControlChairRawMouseScrollEvent event) {
        var snapshot = event.snapshot();
        if (!isLocalPlayer(event.playerId())
                || !matchesActiveBinding(snapshot)
                || !snapshot.acceptingInput()) {
            return;
        }
        // Scrolling up raises the index toward narrower FOVs, and scrolling down lowers it toward
        // the player FOV. A zero delta changes nothing.
        if (event.deltaY() > 0.0) {
            adjustZoom(1);
        } else if (event.deltaY() < 0.0) {
            adjustZoom(-1);
        }
    }

    private static void adjustZoom(int delta) {
        if (scopeEnabled) {
            scopeZoomLevelIndex = clampZoomLevel(scopeZoomLevelIndex + delta);
        } else {
            normalZoomLevelIndex = clampZoomLevel(normalZoomLevelIndex + delta);
        }
    }

    private static void requestRangefinder() {
        var minecraft = Minecraft.getInstance();
        // Each failure path also clears the previous reading, so a request that cannot be sent
        // leaves no old distance visible.
        if (minecraft.level == null || minecraft.player == null) {
            rangefinderSample = null;
            return;
        }
        var maybeBinding = ArcadeClientSeatViewBindingService.active();
        if (maybeBinding.isEmpty() || !rangefinderEnabled(maybeBinding.get())) {
            rangefinderSample = null;
            return;
        }
        // The ray starts at the main camera, so a scoped request measures from the scoped camera
        // position along its look direction.
        var camera = minecraft.gameRenderer.getMainCamera();
        var origin = camera.getPosition();
        var direction = toVec3(camera.getLookVector());
        // A near-zero look vector gives no usable direction, so no request is sent.
        if (direction.lengthSqr() < 1.0e-9) {
            rangefinderSample = null;
            return;
        }
        var binding = maybeBinding.get();
        PacketDistributor.sendToServer(new ServerboundSeatRangefinderRequestPayload(
                binding.bodyId(),
                binding.mountId(),
                binding.seatTargetPos(),
                binding.ballistics().rangefinderAllowed(),
                binding.ballistics().bodyOnlyRangefinderAllowed(),
                origin,
                direction
        ));
    }

    private static boolean rangefinderEnabled(ClientboundSeatViewBindingHeartbeatPayload binding) {
        return binding.ballistics().rangefinderAllowed()
                || binding.ballistics().bodyOnlyRangefinderAllowed();
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    private static Optional<PhysicsRenderView> readRender(Minecraft minecraft, UUID bodyId, float partialTick) {
        if (minecraft == null || minecraft.level == null || bodyId == null) {
            return Optional.empty();
        }
        return SynaxisClientPhysics.readRender(new BodyId(minecraft.level.dimension(), bodyId), partialTick)
                .filter(PhysicsRenderView::available);
    }

    /**
     * Keeps the index within 0 to ZOOM_FOV_DEGREES.length. For example, 6 becomes 5 (5 degrees)
     * and -1 becomes 0 (player FOV).
     */
    private static int clampZoomLevel(int value) {
        return Math.max(PLAYER_FOV_ZOOM_LEVEL, Math.min(ZOOM_FOV_DEGREES.length, value));
    }

    private static OptionalDouble activeFovDegrees() {
        int zoomLevelIndex = scopeEnabled ? scopeZoomLevelIndex : normalZoomLevelIndex;
        if (zoomLevelIndex == PLAYER_FOV_ZOOM_LEVEL) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of(ZOOM_FOV_DEGREES[zoomLevelIndex - 1]);
    }

    private static double playerConfiguredFovDegrees() {
        // Floored at 1 degree so the sensitivity ratio never divides by zero or by a negative FOV.
        return Math.max(1.0, Minecraft.getInstance().options.fov().get());
    }

    private static void onControlChairSessionEnded(ControlChairSessionEndedEvent event) {
        // Only sessions ended from the client side for the local player reset state; other end
        // events are ignored.
        if (event.source() == ControlChairEventSource.CLIENT && isLocalPlayer(event.playerId())) {
            clear();
        }
    }

    private static boolean hasUsableBindingAndSnapshot() {
        var binding = ArcadeClientSeatViewBindingService.active();
        var snapshot = ControlChairInputManager.clientSnapshot();
        return binding.isPresent()
                && snapshot.isPresent()
                && snapshot.get().acceptingInput()
                && matches(binding.get(), snapshot.get());
    }

    private static boolean matchesActiveBinding(ControlChairRawInputSnapshot snapshot) {
        var binding = ArcadeClientSeatViewBindingService.active();
        return binding.isPresent() && matches(binding.get(), snapshot);
    }

    /**
     * Compares the dimension's location string with the binding's levelId, the local player's UUID
     * and the chair position. The raw-snapshot overload below applies the same three checks to raw
     * input events.
     */
    private static boolean matches(ClientboundSeatViewBindingHeartbeatPayload binding, ControlChairInputSnapshot snapshot) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return false;
        }
        return minecraft.level.dimension().location().toString().equals(binding.levelId())
                && minecraft.player.getUUID().equals(snapshot.playerId())
                && snapshot.chairPos().pos().equals(binding.seatTargetPos());
    }

    private static boolean matches(ClientboundSeatViewBindingHeartbeatPayload binding, ControlChairRawInputSnapshot snapshot) {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return false;
        }
        return minecraft.level.dimension().location().toString().equals(binding.levelId())
                && minecraft.player.getUUID().equals(snapshot.playerId())
                && snapshot.chairPos().pos().equals(binding.seatTargetPos());
    }

    /**
     * Identifies a result by level, body and mount only; the seat position plays no part in the
     * match.
     */
    private static boolean matches(ClientboundSeatRangefinderResultPayload payload, ClientboundSeatViewBindingHeartbeatPayload binding) {
        return payload != null
                && binding != null
                && payload.levelId().equals(binding.levelId())
                && payload.bodyId().equals(binding.bodyId())
                && payload.mountId().equals(binding.mountId());
    }

    /**
     * Compares UUIDs rather than instances, so any entity object carrying the local player's UUID
     * counts.
     */
    private static boolean isLocalPlayer(Entity entity) {
        var minecraft = Minecraft.getInstance();
        return entity != null && minecraft.player != null && entity.getUUID().equals(minecraft.player.getUUID());
    }

    private static boolean isLocalPlayer(UUID playerId) {
        var player = Minecraft.getInstance().player;
        return player != null && player.getUUID().equals(playerId);
    }

    private static Vec3 toVec3(Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Keeps just the identity fields needed to recheck the binding at read time, plus the measured
     * distance in meters.
     */
    private record RangefinderSample(String levelId, UUID bodyId, String mountId, double distance) {
        static RangefinderSample from(ClientboundSeatRangefinderResultPayload payload) {
            return new RangefinderSample(payload.levelId(), payload.bodyId(), payload.mountId(), payload.distanceMeters());
        }

        boolean matches(ClientboundSeatViewBindingHeartbeatPayload binding) {
            return binding != null
                    && levelId.equals(binding.levelId())
                    && bodyId.equals(binding.bodyId())
                    && mountId.equals(binding.mountId());
        }
    }
}
