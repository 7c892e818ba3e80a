/*
 * Mirrors a server-driven weapon HUD session on the client. Session payloads set the session id,
 * the seat and the set of source block entities, and event payloads queue up per source.
 * clientTick advances each source's executor state and drains its queue, and a GUI render listener
 * composes shared heat rings and weapon cards plus per-executor overlays. ENTRIES, sessionId and
 * seat are static state shared by all of these paths. registerEvents hooks only the render
 * listener, so clientTick runs only when something outside this class calls it.
 */
package com.brabefen.taov.core.weaponhud.client;

import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.WeaponHudEventType;
import com.brabefen.taov.core.weaponhud.WeaponHudEventTypes;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceRef;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudEventPayload;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudSessionPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WeaponHudClientRuntime {

    /**
     * Cap on queued event payloads per source. A payload that arrives while the queue already
     * holds 64 is dropped, not buffered.
     */
    private static final int MAX_EVENTS_PER_ENTRY = 64;
    /**
     * Active sources keyed by instance id. Insertion order fixes the order in which entries tick,
     * contribute and draw their overlays each frame.
     */
    private static final LinkedHashMap<UUID, Entry> ENTRIES = new LinkedHashMap<>();

    /**
     * Session currently mirrored. While it is null, event payloads are ignored and ticking and
     * rendering do nothing.
     */
    private static @Nullable UUID sessionId;
    /**
     * Seat from the latest active session payload. Null is treated like a null sessionId: nothing
     * ticks or renders.
     */
    private static @Nullable WeaponHudSeatRef seat;
    /**
     * Guards registerEvents so repeated calls never add the render listener twice.
     */
    private static boolean registered;

    private WeaponHudClientRuntime() {
    }

    public static void registerEvents() {
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener(WeaponHudClientRuntime::render);
    }

    /**
     * An inactive payload clears state only when it names the current session, so a late
     * deactivation of an older session is ignored. A new session id clears every entry, running
     * exit, before the id is adopted. The source list is then reconciled against ENTRIES. For
     * example, with current {A, B} and a payload of {B', C}, where B' has B's id but a different
     * ref, A is exited and removed, B is exited and replaced by a fresh entry, and C is added.
     */
    public static void accept(@NotNull ClientboundWeaponHudSessionPayload payload) {
        if (!payload.active()) {
            if (payload.sessionId().equals(sessionId)) clear();
            return;
        }
        if (!payload.sessionId().equals(sessionId)) {
            clear();
            sessionId = payload.sessionId();
        }
        seat = payload.seat();
        Set<UUID> retained = new LinkedHashSet<>();
        for (WeaponHudSourceRef source : payload.sources()) {
            retained.add(source.instanceId());
            Entry current = ENTRIES.get(source.instanceId());
            // The whole ref must match, not just the id. A changed dimension, position or executor
            // discards the old state and starts again with a suspended, stateless entry.
            if (current != null && current.sourceRef().equals(source)) continue;
            if (current != null) exit(current);
            ENTRIES.put(source.instanceId(), new Entry(source));
        }
        // An explicit iterator lets entries be removed while traversing the map.
        Iterator<Map.Entry<UUID, Entry>> iterator = ENTRIES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Entry> entry = iterator.next();
            if (retained.contains(entry.getKey())) continue;
            exit(entry.getValue());
            iterator.remove();
        }
    }

    /**
     * Payloads for another session, or for an unknown source, are dropped. Bytes are kept raw here
     * and decoded only during the tick, against the level as it is then.
     */
    public static void accept(@NotNull ClientboundWeaponHudEventPayload payload) {
        if (!payload.sessionId().equals(sessionId)) return;
        Entry entry = ENTRIES.get(payload.sourceInstanceId());
        if (entry == null || entry.events().size() >= MAX_EVENTS_PER_ENTRY) return;
        entry.events().addLast(payload);
    }

    /**
     * With no player or level, every entry is cleared. When only the session or seat is missing,
     * nothing changes. Each entry receives the level's game time as gameTick.
     */
    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null || sessionId == null || seat == null) {
            // Because exit needs a player and a level, entries cleared here are dropped without
            // their onExit hook running.
            if (level == null || player == null) clear();
            return;
        }
        long gameTick = level.getGameTime();
        for (Entry entry : ENTRIES.values()) tickEntry(minecraft, player, level, gameTick, entry);
    }

    /**
     * exit runs before sessionId and seat are nulled because it skips onExit when either is
     * missing. Reversing the order would silently skip every exit hook.
     */
    public static void clear() {
        ENTRIES.values().forEach(WeaponHudClientRuntime::exit);
        ENTRIES.clear();
        sessionId = null;
        seat = null;
    }

    /**
     * Validates the entry's source each tick before running its executor. A different dimension, a
     * missing block entity, an unregistered executor or a block entity of the wrong class suspends
     * the entry and drops its queue, but its state is kept so it can resume. A faulted entry only
     * drains its queue. Any RuntimeException from ticking, decoding or event handling faults the
     * entry for the rest of its life; only a new Entry from a session payload resets this.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void tickEntry(
            Minecraft minecraft,
            LocalPlayer player,
            ClientLevel level,
            long gameTick,
            Entry entry
    ) {
        if (!entry.sourceRef().dimension().equals(level.dimension().location())) {
            entry.suspended(true);
            entry.events().clear();
            return;
        }
        BlockEntity source = level.getBlockEntity(entry.sourceRef().pos());
        WeaponHudExecutorType<?, ?> type = WeaponHudExecutors.find(entry.sourceRef().executorId()).orElse(null);
        if (source == null || type == null || !type.sourceClass().isInstance(source)) {
            entry.suspended(true);
            entry.events().clear();
            return;
        }
        entry.suspended(false);
        if (entry.faulted()) {
            entry.events().clear();
            return;
        }
        WeaponHudContext context = context(minecraft, player, level, gameTick, entry.sourceRef());
        try {
            // The tick runs before the queue drains, so the state is created first and handleEvent
            // never receives a null state.
            tickTyped((WeaponHudExecutorType) type, context, source, entry);
            while (!entry.events().isEmpty()) {
                ClientboundWeaponHudEventPayload payload = entry.events().removeFirst();
                WeaponHudEvent event = decode(level, payload);
                // An unknown event type id decodes to null, and that payload is skipped without
                // faulting the entry.
                if (event != null) eventTyped((WeaponHudExecutorType) type, context, source, entry, event);
            }
        } catch (RuntimeException exception) {
            entry.faulted(true);
            entry.events().clear();
            TaovCore.LOGGER.error(
                    "Weapon HUD executor {} faulted for {}",
                    type.id(),
                    entry.sourceRef().pos(),
                    exception
            );
        }
    }

    /**
     * Looks up the event type by id and decodes the raw bytes with its stream codec. The bytes are
     * wrapped with the level's registry access so registry-aware codecs can resolve entries. The
     * buffer is released even when decoding throws; that exception then reaches tickEntry and
     * faults the entry. An unknown type id yields null.
     */
    private static @Nullable WeaponHudEvent decode(
            ClientLevel level,
            ClientboundWeaponHudEventPayload payload
    ) {
        WeaponHudEventType<?> type = WeaponHudEventTypes.find(payload.eventTypeId()).orElse(null);
        if (type == null) return null;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(
                Unpooled.wrappedBuffer(payload.payload()),
                level.registryAccess(),
                ConnectionType.OTHER
        );
        try {
            return type.streamCodec().decode(buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * Runs in two passes. The first validates each entry and lets it contribute to one shared
     * sink. The second draws the per-entry overlays in map order. The shared heat rings and cards
     * are drawn last, on top of all overlays.
     */
    private static void render(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!visible(minecraft) || sessionId == null || seat == null) return;
        LocalPlayer player = minecraft.player;
        ClientLevel level = minecraft.level;
        if (player == null || level == null) return;
        long gameTick = level.getGameTime();
        WeaponHudFrameSink sink = new WeaponHudFrameSink();
        ArrayList<RenderableEntry> renderable = new ArrayList<>();
        for (Entry entry : ENTRIES.values()) {
            RenderableEntry value = renderable(minecraft, player, level, gameTick, entry);
            if (value == null) continue;
            renderable.add(value);
            contribute(value, sink);
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (RenderableEntry entry : renderable) {
            renderOverlay(entry, event.getGuiGraphics(), partialTick);
        }
        renderShared(event.getGuiGraphics(), sink);
    }

    /**
     * The HUD shows with no screen open or with chat open, and hides whenever the GUI is toggled
     * off.
     */
    private static boolean visible(Minecraft minecraft) {
        if (minecraft.options.hideGui) return false;
        return minecraft.screen == null || minecraft.screen instanceof ChatScreen;
    }

    /**
     * Only entries that are not suspended, not faulted and already hold state can render. A new
     * entry therefore appears only after its first successful tick. The block entity is looked up
     * again because it can change between the tick and the frame.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static @Nullable RenderableEntry renderable(
            Minecraft minecraft,
            LocalPlayer player,
            ClientLevel level,
            long gameTick,
            Entry entry
    ) {
        if (entry.suspended() || entry.faulted() || entry.state() == null) return null;
        BlockEntity source = level.getBlockEntity(entry.sourceRef().pos());
        WeaponHudExecutorType<?, ?> type = WeaponHudExecutors.find(entry.sourceRef().executorId()).orElse(null);
        if (source == null || type == null || !type.sourceClass().isInstance(source)) return null;
        return new RenderableEntry(
                (WeaponHudExecutorType) type,
                source,
                entry.state(),
                context(minecraft, player, level, gameTick, entry.sourceRef())
        );
    }

    /**
     * Reads the static sessionId and seat, so every caller checks them for null first.
     */
    private static WeaponHudContext context(
            Minecraft minecraft,
            LocalPlayer player,
            ClientLevel level,
            long gameTick,
            WeaponHudSourceRef source
    ) {
        return new WeaponHudContext(minecraft, player, level, sessionId, seat, source, gameTick);
    }

    /**
     * Creates the state on the first valid tick. The state that tick returns replaces the stored
     * one, so an executor may return a new object each tick.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void tickTyped(
            WeaponHudExecutorType type,
            WeaponHudContext context,
            BlockEntity source,
            Entry entry
    ) {
        WeaponHudExecutorState state = entry.state();
        if (state == null) state = type.createState(context, source);
        entry.state(type.tick(context, source, state));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void eventTyped(
            WeaponHudExecutorType type,
            WeaponHudContext context,
            BlockEntity source,
            Entry entry,
            WeaponHudEvent event
    ) {
        // The returned state replaces the stored one, just as in tickTyped.
        entry.state(type.handleEvent(context, source, entry.state(), event));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void contribute(RenderableEntry entry, WeaponHudFrameSink sink) {
        entry.type().contribute(new WeaponHudComposeContext(entry.context(), sink), entry.source(), entry.state());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void renderOverlay(
            RenderableEntry entry,
            GuiGraphics graphics,
            float partialTick
    ) {
        entry.type().renderOverlay(
                new WeaponHudRenderContext(entry.context(), graphics, partialTick),
                entry.source(),
                entry.state()
        );
    }

    /**
     * Calls onExit only when the entry has state and a player, level, session and seat all exist;
     * otherwise it does nothing. An unregistered executor is skipped. Exceptions are logged, not
     * rethrown, so clear and reconciliation still reach the remaining entries. The caller is
     * responsible for removing the entry.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void exit(Entry entry) {
        Minecraft minecraft = Minecraft.getInstance();
        if (entry.state() == null || minecraft.player == null || minecraft.level == null
                || sessionId == null || seat == null) return;
        WeaponHudExecutorType<?, ?> type = WeaponHudExecutors
                .find(entry.sourceRef().executorId())
                .orElse(null);
        if (type == null) return;
        try {
            ((WeaponHudExecutorType) type).onExit(
                    context(
                            minecraft,
                            minecraft.player,
                            minecraft.level,
                            minecraft.level.getGameTime(),
                            entry.sourceRef()
                    ),
                    entry.state()
            );
        } catch (RuntimeException exception) {
            TaovCore.LOGGER.warn("Weapon HUD executor onExit failed: {}", type.id(), exception);
        }
    }

    private static void renderShared(GuiGraphics graphics, WeaponHudFrameSink sink) {
        renderHeat(graphics, sink.heatRings());
        renderCards(graphics, sink.cards());
    }

    /**
     * Draws concentric rings around the screen centre, the first ring at radius 13 and each later
     * one 4 px further out. Each ring is up to 96 dots of 2x2 px, starting at the top and running
     * clockwise. For example, progress 0.5 with pulse 0 gives 48 dots, a half circle, with red
     * 183, green 148 and alpha 105. The minimum of one dot keeps a tiny progress such as 0.002
     * visible.
     */
    private static void renderHeat(GuiGraphics graphics, List<WeaponHudFrameSink.HeatRing> rings) {
        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        for (int ringIndex = 0; ringIndex < rings.size(); ringIndex++) {
            WeaponHudFrameSink.HeatRing ring = rings.get(ringIndex);
            int radius = 13 + ringIndex * 4;
            int segments = Math.max(1, Math.round(96F * ring.progress()));
            int red = Math.round(110F + 145F * ring.progress());
            int green = Math.round(210F - 125F * ring.progress());
            int alpha = Math.round(105F + 95F * ring.pulse());
            int color = alpha << 24 | red << 16 | green << 8 | 0x23;
            for (int segment = 0; segment < segments; segment++) {
                double angle = -Math.PI / 2D + Math.PI * 2D * segment / 96D;
                int x = centerX + (int) Math.round(Math.cos(angle) * radius);
                int y = centerY + (int) Math.round(Math.sin(angle) * radius);
                graphics.fill(x, y, x + 2, y + 2, color);
            }
        }
    }

    /**
     * Stacks 52x22 cards upward from the bottom-right corner with 3 px gaps, so the first card
     * sits lowest. The count that fits is (guiHeight - 12) / 25; for example, a height of 240 fits
     * 9. Cards that don't fit are summarised as "+N" in the top-right corner. The cooldown fill
     * spans the 50 px interior, so cooldownRemaining 0.5 fills 25 px. The count text starts right
     * of the 16 px item icon.
     */
    private static void renderCards(GuiGraphics graphics, List<WeaponHudFrameSink.WeaponCard> cards) {
        Minecraft minecraft = Minecraft.getInstance();
        int cardWidth = 52;
        int cardHeight = 22;
        int available = Math.max(0, (graphics.guiHeight() - 12) / (cardHeight + 3));
        int shown = Math.min(cards.size(), available);
        for (int index = 0; index < shown; index++) {
            WeaponHudFrameSink.WeaponCard card = cards.get(index);
            int x = graphics.guiWidth() - cardWidth - 8;
            int y = graphics.guiHeight() - 8 - cardHeight - index * (cardHeight + 3);
            graphics.fill(x, y, x + cardWidth, y + cardHeight, 0x88000000);
            int cooldownWidth = Math.round((cardWidth - 2) * card.cooldownRemaining());
            if (cooldownWidth > 0) {
                graphics.fill(x + 1, y + 1, x + 1 + cooldownWidth, y + cardHeight - 1, 0x554A6F91);
            }
            if (!card.icon().isEmpty()) graphics.renderItem(card.icon(), x + 3, y + 3);
            graphics.drawString(minecraft.font, Integer.toString(card.count()), x + 24, y + 7, -1, true);
        }
        int hidden = cards.size() - shown;
        if (hidden > 0) {
            String text = "+" + hidden;
            int width = minecraft.font.width(text);
            graphics.drawString(minecraft.font, text, graphics.guiWidth() - width - 8, 4, -1, true);
        }
    }

    /**
     * Mutable per-source record. It starts suspended and stateless until a tick validates its
     * source, and once faulted it stays faulted.
     */
    private static final class Entry {

        private final WeaponHudSourceRef sourceRef;
        /**
         * Undecoded payloads in arrival order, drained front first.
         */
        private final ArrayDeque<ClientboundWeaponHudEventPayload> events = new ArrayDeque<>();
        private @Nullable WeaponHudExecutorState state;
        /**
         * Starts true so nothing renders before the first tick has validated the source.
         */
        private boolean suspended = true;
        private boolean faulted;

        private Entry(WeaponHudSourceRef sourceRef) {
            this.sourceRef = sourceRef;
        }

        private WeaponHudSourceRef sourceRef() {
            return sourceRef;
        }

        private ArrayDeque<ClientboundWeaponHudEventPayload> events() {
            return events;
        }

        private @Nullable WeaponHudExecutorState state() {
            return state;
        }

        private void state(WeaponHudExecutorState state) {
            this.state = state;
        }

        private boolean suspended() {
            return suspended;
        }

        private void suspended(boolean suspended) {
            this.suspended = suspended;
        }

        private boolean faulted() {
            return faulted;
        }

        private void faulted(boolean faulted) {
            this.faulted = faulted;
        }
    }

    /**
     * A validated entry captured for a single frame, so the contribute pass and the overlay pass
     * see the same type, block entity, state and context.
     */
    @SuppressWarnings("rawtypes")
    private record RenderableEntry(
            WeaponHudExecutorType type,
            BlockEntity source,
            WeaponHudExecutorState state,
            WeaponHudContext context
    ) {
    }
}
