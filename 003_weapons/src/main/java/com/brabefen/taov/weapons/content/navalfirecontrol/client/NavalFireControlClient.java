/*
 * Drives a client-side naval fire control mode that stays live only while the server has reported
 * an active status and the local player wears a NavalFireControlHatItem on the head. Server status
 * payloads fill the shared static state (position, active flag, range, telemetry values). Each
 * client tick then sends range-up, range-down and mark presses back to the server, merging vanilla
 * key mappings with raw key events from the control chair. While the mode is live, the GUI pass
 * draws the telemetry and range near the bottom centre, and the level pass draws a ring and arrow
 * at the range along the player's horizontal look direction.
 */
package com.brabefen.taov.weapons.content.navalfirecontrol.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.synaxis.api.controlchair.raw.ControlChairRawInputAction;
import com.brabefen.synaxis.api.controlchair.raw.event.ControlChairRawKeyEvent;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlHatItem;
import com.brabefen.taov.weapons.content.telemetry.TelemetryValueSnapshot;
import com.brabefen.taov.weapons.infrastructure.network.ClientboundNavalFireControlStatusPayload;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundNavalFireControlInputPayload;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

public final class NavalFireControlClient {
    /**
     * Each mark index i sets bit 1 << i in the mask sent to the server, so the six marks use bits
     * 0 to 5.
     */
    private static final int MARK_COUNT = 6;
    private static final String KEY_CATEGORY = "key.categories.taov_weapons";
    /**
     * Every default is the unknown key, so marks start unbound. The array must hold at least
     * MARK_COUNT entries because createMarkKeyMappings indexes it per mark.
     */
    private static final int[] MARK_DEFAULTS = {
            InputConstants.UNKNOWN.getValue(),
            InputConstants.UNKNOWN.getValue(),
            InputConstants.UNKNOWN.getValue(),
            InputConstants.UNKNOWN.getValue(),
            InputConstants.UNKNOWN.getValue(),
            InputConstants.UNKNOWN.getValue()
    };
    /**
     * Static initializers run in declaration order, so MARK_DEFAULTS must be declared above this
     * line or createMarkKeyMappings would read a null array.
     */
    private static final KeyMapping[] MARKS = createMarkKeyMappings();
    private static final KeyMapping RANGE_UP = new KeyMapping(
            "key.taov_weapons.naval_fire_control.range_up",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_UP,
            KEY_CATEGORY
    );
    private static final KeyMapping RANGE_DOWN = new KeyMapping(
            "key.taov_weapons.naval_fire_control.range_down",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_DOWN,
            KEY_CATEGORY
    );

    /**
     * ARGB colour passed to drawString for every HUD line.
     */
    private static final int HUD_COLOR = 0xDDE8F4FF;
    /**
     * Red, green, blue and alpha components (0 to 255) applied to every marker vertex.
     */
    private static final int MARKER_COLOR_R = 64;
    private static final int MARKER_COLOR_G = 220;
    private static final int MARKER_COLOR_B = 255;
    private static final int MARKER_COLOR_A = 220;
    /**
     * Raises the marker plane slightly above the sampled surface height.
     */
    private static final double MARKER_Y_OFFSET = 0.12D;

    /**
     * Makes repeated register calls add no duplicate listeners.
     */
    private static boolean registered;
    /**
     * Only an inactive status for this same position clears the state; inactive statuses for other
     * positions are ignored.
     */
    private static BlockPos activePos = BlockPos.ZERO;
    private static boolean active;
    private static double range;
    private static List<TelemetryValueSnapshot> values = List.of();
    /**
     * Raw range flags act as held keys until a release event or a reset.
     */
    private static boolean rawRangeUp;
    private static boolean rawRangeDown;
    /**
     * Raw mark presses accumulate here until the next tick takes and clears them.
     */
    private static int rawMarkMask;

    private NavalFireControlClient() {
    }

    /**
     * Must be called on the client with the mod bus; key mappings go on that bus, while tick,
     * raw-key and render listeners go on the game bus.
     */
    public static void register(@NotNull final IEventBus modEventBus) {
        if (registered) return;
        registered = true;
        modEventBus.addListener(NavalFireControlClient::registerKeyMappings);
        NeoForge.EVENT_BUS.addListener(NavalFireControlClient::onClientTick);
        NeoForge.EVENT_BUS.addListener(NavalFireControlClient::onControlChairRawKey);
        NeoForge.EVENT_BUS.addListener(NavalFireControlClient::onRenderGui);
        NeoForge.EVENT_BUS.addListener(NavalFireControlClient::onRenderLevelStage);
    }

    /**
     * An active status overwrites position, range and values. Range is left stale on deactivation,
     * but nothing reads it while inactive.
     */
    public static void acceptStatus(@NotNull final ClientboundNavalFireControlStatusPayload payload) {
        if (!payload.active()) {
            if (activePos.equals(payload.pos())) {
                active = false;
                values = List.of();
                resetRawInput();
            }
            return;
        }
        activePos = payload.pos();
        active = true;
        range = payload.range();
        values = payload.values();
    }

    private static void registerKeyMappings(@NotNull final RegisterKeyMappingsEvent event) {
        event.register(RANGE_UP);
        event.register(RANGE_DOWN);
        for (KeyMapping mark : MARKS) {
            event.register(mark);
        }
    }

    /**
     * When the mode is not live, queued mark clicks are drained so that presses made meanwhile are
     * not sent once it becomes live. While live, a packet goes out every tick even with no input,
     * so the server always has the current held state.
     */
    private static void onClientTick(@NotNull final ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !active || !wearingHat(player)) {
            resetRawInput();
            for (KeyMapping mark : MARKS) {
                while (mark.consumeClick()) {
                }
            }
            return;
        }

        // Example: a raw press of mark 3 (bit 2) gives 0b100; adding a vanilla click on mark 1
        // makes 0b101, so 5 is sent.
        int markMask = rawMarkMask;
        rawMarkMask = 0;
        for (int i = 0; i < MARKS.length; i++) {
            while (MARKS[i].consumeClick()) {
                markMask |= 1 << i;
            }
        }
        PacketDistributor.sendToServer(new ServerboundNavalFireControlInputPayload(
                RANGE_UP.isDown() || rawRangeUp,
                RANGE_DOWN.isDown() || rawRangeDown,
                markMask
        ));
    }

    /**
     * Events for another player are ignored without clearing state. A missing snapshot, or one not
     * accepting input, clears all raw state.
     */
    private static void onControlChairRawKey(@NotNull final ControlChairRawKeyEvent event) {
        final Minecraft minecraft = Minecraft.getInstance();
        final LocalPlayer player = minecraft.player;
        if (player == null || !active || !wearingHat(player)) {
            resetRawInput();
            return;
        }
        if (!isLocalPlayer(event.playerId())) return;
        final var snapshot = event.snapshot();
        if (snapshot == null || !snapshot.acceptingInput()) {
            resetRawInput();
            return;
        }

        // Range keys are checked first, so a key bound to both a range key and a mark only changes
        // range. Range keys follow press, repeat and release; marks count only on PRESS, and the
        // first matching mark wins.
        final var action = event.action();
        if (RANGE_UP.matches(event.key(), event.scanCode())) {
            rawRangeUp = rawKeyDown(rawRangeUp, action);
            return;
        }
        if (RANGE_DOWN.matches(event.key(), event.scanCode())) {
            rawRangeDown = rawKeyDown(rawRangeDown, action);
            return;
        }
        if (action != ControlChairRawInputAction.PRESS) return;
        for (int i = 0; i < MARKS.length; i++) {
            if (MARKS[i].matches(event.key(), event.scanCode())) {
                rawMarkMask |= 1 << i;
                return;
            }
        }
    }

    /**
     * Skipped while any screen is open, as well as when the mode is not live.
     */
    private static void onRenderGui(@NotNull final RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || !active || !wearingHat(player) || minecraft.screen != null) {
            return;
        }
        GuiGraphics graphics = event.getGuiGraphics();
        // The range line sits 58 px above the bottom, with telemetry lines stacked upward in list
        // order. Example: with a 240 px GUI and 3 values, y is 182 and the values are drawn at
        // 152, 162 and 172.
        int y = graphics.guiHeight() - 58;
        List<TelemetryValueSnapshot> currentValues = values;
        for (int i = currentValues.size() - 1; i >= 0; i--) {
            TelemetryValueSnapshot value = currentValues.get(i);
            Component line = Component.literal(value.key() + ":" + value.formattedValue());
            int lineWidth = minecraft.font.width(line);
            graphics.drawString(minecraft.font, line, (graphics.guiWidth() - lineWidth) / 2,
                    y - 10 * (currentValues.size() - i), HUD_COLOR, true);
        }
        // Rounds to a whole number in Locale.ROOT, so 1234.6 shows as "1235".
        Component text = Component.translatable("gui.taov_weapons.naval_fire_control.hud.range", String.format(Locale.ROOT, "%.0f", range));
        int width = minecraft.font.width(text);
        int x = (graphics.guiWidth() - width) / 2;
        graphics.drawString(minecraft.font, text, x, y, HUD_COLOR, true);
    }

    private static void onRenderLevelStage(@NotNull final RenderLevelStageEvent event) {
        // The event fires for several stages, and this filter makes the marker draw once per
        // frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        Level level = minecraft.level;
        if (player == null || level == null || !active || !wearingHat(player) || minecraft.screen != null) {
            return;
        }

        Vec3 look = player.getLookAngle();
        // Looking straight up or down leaves almost no horizontal component and so no heading, so
        // nothing is drawn.
        double xzLength = Math.sqrt(look.x * look.x + look.z * look.z);
        if (xzLength < 1.0E-6D) return;

        double dirX = look.x / xzLength;
        double dirZ = look.z / xzLength;
        // Example: looking due east (dirX 1, dirZ 0) with range 500 puts the marker 500 blocks
        // east of the player.
        double markerX = player.getX() + dirX * range;
        double markerZ = player.getZ() + dirZ * range;
        BlockPos playerPos = player.blockPosition();
        // Height is sampled at the player's column, not the marker's, so the marker lies on a flat
        // plane at the player's surface height.
        double planeY = level.getHeight(Heightmap.Types.WORLD_SURFACE, playerPos.getX(), playerPos.getZ()) + MARKER_Y_OFFSET;
        // Radius is 2% of range clamped to 2..24: range 50 gives 2, 500 gives 10 and 2000 gives
        // 24.
        double radius = Math.max(2.0D, Math.min(24.0D, range * 0.02D));
        renderMarker(event.getPoseStack(), minecraft.renderBuffers().bufferSource(), event.getCamera().getPosition(),
                markerX, planeY, markerZ, radius, dirX, dirZ);
    }

    private static void renderMarker(@NotNull final PoseStack poseStack, @NotNull final MultiBufferSource.BufferSource bufferSource,
                                     @NotNull final Vec3 camera, final double centerX, final double centerY, final double centerZ,
                                     final double radius, final double dirX, final double dirZ) {
        // Translating by the negative camera position makes world coordinates camera-relative; the
        // push/pop pair keeps that offset out of later rendering.
        poseStack.pushPose();
        poseStack.translate(-camera.x, -camera.y, -camera.z);
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        // Draws the ring as a 64-segment polygon in the horizontal plane at centerY.
        int segments = 64;
        for (int i = 0; i < segments; i++) {
            double a0 = Math.PI * 2.0D * i / segments;
            double a1 = Math.PI * 2.0D * (i + 1) / segments;
            line(poseStack, consumer,
                    centerX + Math.cos(a0) * radius, centerY, centerZ + Math.sin(a0) * radius,
                    centerX + Math.cos(a1) * radius, centerY, centerZ + Math.sin(a1) * radius);
        }

        // The right vector is the heading turned 90 degrees. The tip is 0.95 radius ahead, the
        // base 0.45 behind, and the wings ±0.4 radius sideways. Example: radius 10 facing east
        // puts the tip 9.5 east, the base 4.5 west, and the wings 4 to each side.
        double backX = -dirX;
        double backZ = -dirZ;
        double rightX = -dirZ;
        double rightZ = dirX;
        double tipX = centerX + dirX * radius * 0.95D;
        double tipZ = centerZ + dirZ * radius * 0.95D;
        double baseX = centerX + backX * radius * 0.45D;
        double baseZ = centerZ + backZ * radius * 0.45D;
        double wing = radius * 0.4D;
        double leftX = baseX - rightX * wing;
        double leftZ = baseZ - rightZ * wing;
        double rightPointX = baseX + rightX * wing;
        double rightPointZ = baseZ + rightZ * wing;

        line(poseStack, consumer, tipX, centerY, tipZ, leftX, centerY, leftZ);
        line(poseStack, consumer, leftX, centerY, leftZ, rightPointX, centerY, rightPointZ);
        line(poseStack, consumer, rightPointX, centerY, rightPointZ, tipX, centerY, tipZ);

        // Flushes the lines right away, while the camera-relative pose is still on the stack.
        bufferSource.endBatch(RenderType.lines());
        poseStack.popPose();
    }

    /**
     * Each vertex gets the segment's unit direction as its normal; a zero-length segment falls
     * back to straight up to avoid dividing by zero.
     */
    private static void line(@NotNull final PoseStack poseStack, @NotNull final VertexConsumer consumer,
                             final double x0, final double y0, final double z0,
                             final double x1, final double y1, final double z1) {
        PoseStack.Pose pose = poseStack.last();
        Matrix4f matrix = pose.pose();
        float normalX = (float) (x1 - x0);
        float normalY = (float) (y1 - y0);
        float normalZ = (float) (z1 - z0);
        float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
        if (length < 1.0E-6F) {
            normalX = 0.0F;
            normalY = 1.0F;
            normalZ = 0.0F;
        } else {
            normalX /= length;
            normalY /= length;
            normalZ /= length;
        }
        consumer.addVertex(matrix, (float) x0, (float) y0, (float) z0)
                .setColor(MARKER_COLOR_R, MARKER_COLOR_G, MARKER_COLOR_B, MARKER_COLOR_A)
                .setNormal(pose, normalX, normalY, normalZ);
        consumer.addVertex(matrix, (float) x1, (float) y1, (float) z1)
                .setColor(MARKER_COLOR_R, MARKER_COLOR_G, MARKER_COLOR_B, MARKER_COLOR_A)
                .setNormal(pose, normalX, normalY, normalZ);
    }

    /**
     * Only the head slot counts.
     */
    private static boolean wearingHat(@NotNull final LocalPlayer player) {
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof NavalFireControlHatItem;
    }

    private static void resetRawInput() {
        rawRangeUp = false;
        rawRangeDown = false;
        rawMarkMask = 0;
    }

    /**
     * Returns false when there is no local player or no id.
     */
    private static boolean isLocalPlayer(@Nullable final UUID playerId) {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null && playerId != null && player.getUUID().equals(playerId);
    }

    /**
     * Any action besides press, repeat or release keeps the previous state.
     */
    private static boolean rawKeyDown(final boolean previous, @NotNull final ControlChairRawInputAction action) {
        return switch (action) {
            case PRESS, REPEAT -> true;
            case RELEASE -> false;
            default -> previous;
        };
    }

    /**
     * Translation keys run from mark_1 to mark_6 while bits run from 0 to 5.
     */
    private static KeyMapping[] createMarkKeyMappings() {
        KeyMapping[] mappings = new KeyMapping[MARK_COUNT];
        for (int i = 0; i < mappings.length; i++) {
            mappings[i] = new KeyMapping(
                    "key.taov_weapons.naval_fire_control.mark_" + (i + 1),
                    InputConstants.Type.KEYSYM,
                    MARK_DEFAULTS[i],
                    KEY_CATEGORY
            );
        }
        return mappings;
    }
}
