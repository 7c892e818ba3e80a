/*
 * Keeps crosshair widgets by id and chooses one to display. A widget is either published locally
 * with a fixed progress or received from the server with a countdown. Each widget carries a game
 * tick at which it expires, and both clientTick and active remove widgets whose expiry has passed.
 * active returns the remaining widget with the highest priority, breaking ties by later expiry and
 * then by id string. A timed widget stores the tick at which its countdown ends, so its displayed
 * progress advances with game time without further packets.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.hud.ArcadeCrosshairWidgetState;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeCrosshairWidgetPayload;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ArcadeCrosshairWidgetClientService {
    public static final ResourceLocation BODY_CLUSTER_RELOCATOR = TaovArcade.id("body_cluster_relocator");
    public static final ResourceLocation REPAIR_WELDER = TaovArcade.id("repair_welder");

    /**
     * A widget stored under an id already in the map replaces the old one, whether it came locally
     * or from the server.
     */
    private static final Map<ResourceLocation, Widget> WIDGETS = new HashMap<>();

    private ArcadeCrosshairWidgetClientService() {
    }

    public static void clientTick() {
        long tick = tick(Minecraft.getInstance());
        WIDGETS.entrySet().removeIf(entry -> entry.getValue().expired(tick));
    }

    public static void clear() {
        WIDGETS.clear();
    }

    public static void publishLocal(ResourceLocation id,
                                    ArcadeCrosshairWidgetState state,
                                    double progress,
                                    int ttlTicks,
                                    int priority) {
        // Null ids and non-positive ttls are ignored; local widgets get totalTicks 0, so their
        // progress stays fixed.
        if (id == null || ttlTicks <= 0) {
            return;
        }
        long tick = tick(Minecraft.getInstance());
        // Example: at tick 500 with a ttl of 10, the widget expires at 510 and is still shown on
        // tick 510.
        WIDGETS.put(id, Widget.local(id, state, clamp(progress), priority, tick + ttlTicks));
    }

    public static void accept(ClientboundArcadeCrosshairWidgetPayload payload) {
        // The ttl only controls how long the widget stays; progress comes from totalTicks and
        // remainingTicks.
        if (payload == null || payload.ttlTicks() <= 0) {
            return;
        }
        long tick = tick(Minecraft.getInstance());
        WIDGETS.put(payload.id(), Widget.timed(
                payload.id(),
                payload.state(),
                payload.totalTicks(),
                payload.remainingTicks(),
                payload.priority(),
                tick,
                tick + payload.ttlTicks()
        ));
    }

    public static Optional<WidgetView> active(Minecraft minecraft) {
        long tick = tick(minecraft);
        WIDGETS.entrySet().removeIf(entry -> entry.getValue().expired(tick));
        // max picks the highest priority; at equal priority the later expiry wins, and a full tie
        // goes to the lexicographically greatest id string.
        return WIDGETS.values().stream()
                .max(Comparator.comparingInt(Widget::priority)
                        .thenComparing(Widget::expiresAtTick)
                        .thenComparing(widget -> widget.id().toString()))
                .map(widget -> widget.view(tick));
    }

    private static long tick(Minecraft minecraft) {
        // With no client or level the tick reads 0, so stored widgets with non-negative expiries
        // are not pruned.
        return minecraft == null || minecraft.level == null ? 0L : minecraft.level.getGameTime();
    }

    private static double clamp(double value) {
        // NaN and infinities become 0; finite values are clamped to the range 0 to 1, so 1.4
        // becomes 1 and -0.2 becomes 0.
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public record WidgetView(
            ResourceLocation id,
            ArcadeCrosshairWidgetState state,
            double progress,
            int priority
    ) {
    }

    /**
     * totalTicks 0 marks a widget with fixed progress; otherwise endsAtTick is the game tick at
     * which its countdown reaches zero.
     */
    private record Widget(
            ResourceLocation id,
            ArcadeCrosshairWidgetState state,
            double progress,
            int totalTicks,
            long endsAtTick,
            int priority,
            long expiresAtTick
    ) {
        private Widget {
            // A null state becomes UNKNOWN, and negative tick values are raised to 0.
            state = state == null ? ArcadeCrosshairWidgetState.UNKNOWN : state;
            progress = ArcadeCrosshairWidgetClientService.clamp(progress);
            totalTicks = Math.max(0, totalTicks);
            endsAtTick = Math.max(0L, endsAtTick);
            expiresAtTick = Math.max(0L, expiresAtTick);
        }

        static Widget local(ResourceLocation id,
                            ArcadeCrosshairWidgetState state,
                            double progress,
                            int priority,
                            long expiresAtTick) {
            return new Widget(id, state, progress, 0, 0L, priority, expiresAtTick);
        }

        static Widget timed(ResourceLocation id,
                            ArcadeCrosshairWidgetState state,
                            int totalTicks,
                            int remainingTicks,
                            int priority,
                            long now,
                            long expiresAtTick) {
            int safeTotal = Math.max(0, totalTicks);
            int safeRemaining = Math.max(0, remainingTicks);
            // Example: total 40 and remaining 10 give 1 - 10/40 = 0.75; remaining above total is
            // capped, giving 0; with no total, progress is 0 while ticks remain and 1 otherwise.
            double progress = safeTotal <= 0
                    ? (safeRemaining > 0 ? 0.0D : 1.0D)
                    : 1.0D - (double) Math.min(safeRemaining, safeTotal) / (double) safeTotal;
            // The countdown end is fixed to an absolute tick here, so view can recompute progress
            // later.
            return new Widget(id, state, progress, safeTotal, now + safeRemaining, priority, expiresAtTick);
        }

        boolean expired(long tick) {
            // The comparison is strict, so a widget is still active on the tick its expiry names.
            return tick > expiresAtTick;
        }

        // Timed widgets recompute their progress from the remaining ticks.
        WidgetView view(long tick) {
            if (totalTicks <= 0) {
                return new WidgetView(id, state, progress, priority);
            }
            // Example: endsAtTick 120, current tick 110 and total 40 give 10 ticks remaining and
            // progress 0.75; from tick 120 on, progress is 1.
            long remaining = Math.max(0L, endsAtTick - tick);
            double dynamicProgress = 1.0D - (double) Math.min(remaining, totalTicks) / (double) totalTicks;
            return new WidgetView(id, state, ArcadeCrosshairWidgetClientService.clamp(dynamicProgress), priority);
        }
    }
}
