/*
 * While the local player is using a relocator item, this sends the server a probe every 5 game
 * ticks and keeps the latest reply for 12 ticks. Each client tick it publishes a crosshair widget
 * that shows availability and use progress. The state is static and shared by all methods.
 * clientTick sends queries and publishes the widget, accept records replies, and availability
 * combines the stored reply with the current tick. When use stops, every field resets, so the next
 * use sends a probe on its first tick.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.taov.arcade.content.editing.BodyClusterRelocatorItem;
import com.brabefen.taov.arcade.infrastructure.hud.ArcadeCrosshairWidgetState;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundBodyClusterRelocatorProbePayload;
import com.brabefen.taov.arcade.infrastructure.network.ServerboundBodyClusterRelocatorProbePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BodyClusterRelocatorClientStatus {
    /**
     * The interval is shorter than RESULT_TTL_TICKS (5 against 12), so one late or lost reply does
     * not yet make the status UNKNOWN.
     */
    private static final long QUERY_INTERVAL_TICKS = 5L;
    /**
     * A reply accepted at game tick 100 counts as current through tick 112 inclusive, because
     * availability compares with <=.
     */
    private static final long RESULT_TTL_TICKS = 12L;
    private static final int WIDGET_TTL_TICKS = 2;
    private static final int WIDGET_PRIORITY = 10;

    /**
     * Zero means a probe is due on the next active tick.
     */
    private static long nextQueryTick;
    private static long resultExpiresAtTick;
    private static boolean available;

    private BodyClusterRelocatorClientStatus() {
    }

    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (!active(minecraft)) {
            // All three fields are reset together, so a reply left over from an earlier use can
            // never be shown for a new one.
            available = false;
            resultExpiresAtTick = 0L;
            nextQueryTick = 0L;
            return;
        }
        long tick = tick(minecraft);
        // With nextQueryTick at 0 after a reset, the first active tick always sends. After a send
        // at tick 40, the next send is at tick 45.
        if (tick >= nextQueryTick) {
            PacketDistributor.sendToServer(new ServerboundBodyClusterRelocatorProbePayload());
            nextQueryTick = tick + QUERY_INTERVAL_TICKS;
        }
        Availability currentAvailability = availability(minecraft);
        // The widget is published with a partial tick of 0 because this runs once per game tick,
        // not once per frame.
        ArcadeCrosshairWidgetClientService.publishLocal(
                ArcadeCrosshairWidgetClientService.BODY_CLUSTER_RELOCATOR,
                state(currentAvailability),
                progress(minecraft, 0.0F),
                WIDGET_TTL_TICKS,
                WIDGET_PRIORITY
        );
    }

    public static void accept(ClientboundBodyClusterRelocatorProbePayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        available = payload.available();
        // Expiry is counted from the client's game time when the reply arrives, not from when the
        // probe was sent.
        resultExpiresAtTick = tick(minecraft) + RESULT_TTL_TICKS;
    }

    public static Availability availability(Minecraft minecraft) {
        if (!active(minecraft)) {
            return Availability.INACTIVE;
        }
        // Once the reply is older than RESULT_TTL_TICKS, this reports UNKNOWN instead of the stale
        // flag.
        return tick(minecraft) <= resultExpiresAtTick
                ? available ? Availability.AVAILABLE : Availability.UNAVAILABLE
                : Availability.UNKNOWN;
    }

    public static boolean active(Minecraft minecraft) {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // Active only while the player is mid-use and the item being used is a relocator.
        return player != null && player.isUsingItem() && isRelocator(player.getUseItem());
    }

    public static double progress(Minecraft minecraft, float partialTick) {
        LocalPlayer player = minecraft == null ? null : minecraft.player;
        // The null check on player is repeated here so that getTicksUsingItem is never reached
        // without a player.
        if (player == null || !active(minecraft)) {
            return 0.0;
        }
        // Negative sums are clamped to 0 before the division.
        double ticks = Math.max(0.0, player.getTicksUsingItem() + partialTick);
        // A full bar is USE_DURATION_TICKS (200) ticks of use. For example, 50 ticks plus a
        // partial tick of 0.5 gives 0.2525. Results are clamped to 0..1.
        return Math.max(0.0, Math.min(1.0, ticks / BodyClusterRelocatorItem.USE_DURATION_TICKS));
    }

    private static boolean isRelocator(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BodyClusterRelocatorItem;
    }

    private static long tick(Minecraft minecraft) {
        // Falls back to tick 0 when there is no client or level.
        return minecraft == null || minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    public enum Availability {
        INACTIVE,
        UNKNOWN,
        AVAILABLE,
        UNAVAILABLE
    }

    /**
     * INACTIVE and UNKNOWN both show the neutral widget state, and UNAVAILABLE is shown as
     * BLOCKED.
     */
    private static ArcadeCrosshairWidgetState state(Availability availability) {
        return switch (availability) {
            case INACTIVE, UNKNOWN -> ArcadeCrosshairWidgetState.UNKNOWN;
            case AVAILABLE -> ArcadeCrosshairWidgetState.AVAILABLE;
            case UNAVAILABLE -> ArcadeCrosshairWidgetState.BLOCKED;
        };
    }
}
