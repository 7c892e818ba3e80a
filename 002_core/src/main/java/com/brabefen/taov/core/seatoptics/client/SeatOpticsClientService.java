/*
 * Tracks the client's view of one weapon HUD session: which sources the server lists, the latest
 * optics snapshot received for each, and which source's optic is selected. acceptSession creates,
 * updates or clears the session and trims it to the listed sources. acceptSnapshot stores
 * snapshots per source, and clientTick drops stale ones. The readers active and candidates build a
 * Candidate only when a source has a snapshot, matches the loaded level's dimension, and both of
 * its physics bodies have available render views. All state sits in one static session, and
 * session or selection changes are reported to SeatOpticsCameraRuntime.
 */
package com.brabefen.taov.core.seatoptics.client;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;
import com.brabefen.taov.core.seatoptics.network.ClientboundSeatOpticsSnapshotPayload;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.core.weaponhud.WeaponHudSourceRef;
import com.brabefen.taov.core.weaponhud.network.ClientboundWeaponHudSessionPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.NotNull;

public final class SeatOpticsClientService {
    /**
     * Number of client game ticks an entry may go unrefreshed before clientTick removes it. An
     * entry received at tick 100 is kept through tick 160 and removed at tick 161.
     */
    public static final int SAFETY_TTL_TICKS = 60;

    /**
     * Candidates are sorted by device name ignoring case, then case-sensitive so that names
     * differing only in case still get a fixed order, then by source block x, y, z, then by
     * instance id. This order decides both the default pick in firstValid and the cycling in
     * shiftSelection.
     */
    private static final Comparator<Candidate> ORDER = Comparator
            .comparing(Candidate::deviceName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(Candidate::deviceName)
            .thenComparingInt(candidate -> candidate.source().pos().getX())
            .thenComparingInt(candidate -> candidate.source().pos().getY())
            .thenComparingInt(candidate -> candidate.source().pos().getZ())
            .thenComparing(candidate -> candidate.source().instanceId());

    /**
     * The single tracked session; null when none is active or after resetForWorldUnload.
     */
    private static ClientSession current;

    private SeatOpticsClientService() {
    }

    public static void acceptSession(@NotNull ClientboundWeaponHudSessionPayload payload) {
        if (!payload.active()) {
            clearIfSession(payload.sessionId());
            return;
        }
        // The same session id keeps its snapshots and selection and only takes the new seat. A
        // different id replaces the whole session, dropping all entries and the selection.
        if (current != null && payload.sessionId().equals(current.sessionId)) {
            current.seat = payload.seat();
        } else {
            replaceSession(new ClientSession(payload.sessionId(), payload.seat()));
        }

        // The sources listed in the payload are upserted, and any source not listed is removed
        // together with its snapshot entry. Newly listed sources have no entry until a snapshot
        // arrives, so they are not candidates yet.
        ClientSession session = current;
        Set<UUID> retained = new LinkedHashSet<>();
        for (WeaponHudSourceRef source : payload.sources()) {
            retained.add(source.instanceId());
            session.sources.put(source.instanceId(), source);
        }
        session.sources.keySet().retainAll(retained);
        session.entries.keySet().retainAll(retained);
        // This re-picks the selection if the previously selected source was just removed.
        ensureSelection();
    }

    public static void acceptSnapshot(@NotNull ClientboundSeatOpticsSnapshotPayload payload) {
        ClientSession session = current;
        // Snapshots for another session or an unlisted source are dropped, not buffered, so a
        // snapshot that arrives before the session update listing its source is lost.
        if (session == null
                || !session.sessionId.equals(payload.sessionId())
                || !session.sources.containsKey(payload.sourceInstanceId())) {
            return;
        }
        long gameTick = clientGameTick();
        Entry previous = session.entries.get(payload.sourceInstanceId());
        // Ignore snapshots older than the one already held
        if (previous != null && payload.snapshot().revision() < previous.snapshot().revision()) {
            return;
        }
        // An equal revision passes the check above and replaces the entry. This refreshes
        // receivedTick, which is what keeps a source alive under SAFETY_TTL_TICKS.
        session.entries.put(payload.sourceInstanceId(), new Entry(payload.snapshot(), gameTick));
        ensureSelection();
    }

    public static void clientTick() {
        ClientSession session = current;
        if (session == null) {
            return;
        }
        long tick = clientGameTick();
        // Drop entries that have not been refreshed within the safety TTL
        Iterator<Map.Entry<UUID, Entry>> iterator = session.entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Entry> entry = iterator.next();
            // With <=, an entry exactly 60 ticks old survives. A negative difference, as when the
            // game time is lower than at receipt, also keeps the entry.
            if (tick - entry.getValue().receivedTick() <= SAFETY_TTL_TICKS) {
                continue;
            }
            iterator.remove();
        }
        // Expiring the selected entry makes ensureSelection move to the first remaining candidate.
        ensureSelection();
    }

    /**
     * ensureSelection checks only that the selected source is still present in the maps. This
     * method also requires that its candidate can be built at this partialTick, so a selected
     * source whose render views are unavailable or whose dimension differs is replaced here by the
     * first buildable one.
     */
    public static @NotNull Optional<Candidate> active(float partialTick) {
        ClientSession session = current;
        if (session == null) {
            return Optional.empty();
        }
        ensureSelection();
        if (session.selectedId == null) {
            return Optional.empty();
        }
        Candidate candidate = candidate(session.selectedId, partialTick).orElse(null);
        if (candidate != null) {
            return Optional.of(candidate);
        }
        UUID previous = session.selectedId;
        session.selectedId = firstValid(partialTick).map(value -> value.source().instanceId()).orElse(null);
        // The notification fires only when a real selection is lost or changed, not when nothing
        // was selected before.
        if (previous != null && !previous.equals(session.selectedId)) {
            SeatOpticsCameraRuntime.onSelectedCandidateInvalidated();
        }
        return session.selectedId == null ? Optional.empty() : candidate(session.selectedId, partialTick);
    }

    /**
     * Only sources with a stored snapshot are considered, and any that fail to build are skipped.
     * The sorted result is returned as an immutable copy, empty when there is no session.
     */
    public static @NotNull List<Candidate> candidates(float partialTick) {
        ClientSession session = current;
        if (session == null) {
            return List.of();
        }
        ArrayList<Candidate> result = new ArrayList<>();
        for (UUID sourceId : session.entries.keySet()) {
            candidate(sourceId, partialTick).ifPresent(result::add);
        }
        result.sort(ORDER);
        return List.copyOf(result);
    }

    public static boolean selectNext() {
        return shiftSelection(1);
    }

    public static boolean selectPrevious() {
        return shiftSelection(-1);
    }

    /**
     * Selection succeeds only if a candidate builds at partialTick 1.0. It returns true without
     * notifying when the id is already selected, and it calls onSelectionChanged only on an actual
     * change.
     */
    public static boolean select(@NotNull UUID sourceInstanceId) {
        ClientSession session = current;
        if (candidate(sourceInstanceId, 1.0F).isEmpty()) {
            return false;
        }
        if (session == null) {
            return false;
        }
        if (!sourceInstanceId.equals(session.selectedId)) {
            session.selectedId = sourceInstanceId;
            SeatOpticsCameraRuntime.onSelectionChanged();
        }
        return true;
    }

    public static boolean isSelected(@NotNull UUID sourceInstanceId) {
        return current != null && sourceInstanceId.equals(current.selectedId);
    }

    public static @NotNull Optional<UUID> sessionId() {
        return current == null ? Optional.empty() : Optional.of(current.sessionId);
    }

    public static @NotNull Optional<WeaponHudSeatRef> seat() {
        return current == null ? Optional.empty() : Optional.of(current.seat);
    }

    public static void resetForWorldUnload() {
        current = null;
    }

    /**
     * If the selected id is null or not among the candidates, currentIndex stays 0, so cycling
     * starts from the first entry. For example, with 3 candidates, delta -1 gives floorMod(-1, 3)
     * = 2 (the last), and from index 2 delta +1 gives floorMod(3, 3) = 0.
     */
    private static boolean shiftSelection(int delta) {
        ClientSession session = current;
        if (session == null) {
            return false;
        }
        List<Candidate> candidates = candidates(1.0F);
        if (candidates.isEmpty()) {
            return false;
        }
        int currentIndex = 0;
        for (int index = 0; index < candidates.size(); index++) {
            if (candidates.get(index).source().instanceId().equals(session.selectedId)) {
                currentIndex = index;
                break;
            }
        }
        int next = Math.floorMod(currentIndex + delta, candidates.size());
        return select(candidates.get(next).source().instanceId());
    }

    /**
     * The selection is kept whenever both maps still hold it, without checking render views.
     * Otherwise the first buildable candidate at partialTick 1.0 is chosen, or null if there is
     * none. Going from null to a pick sends no notification.
     */
    private static void ensureSelection() {
        ClientSession session = current;
        if (session == null) {
            return;
        }
        if (session.selectedId != null
                && session.entries.containsKey(session.selectedId)
                && session.sources.containsKey(session.selectedId)) {
            return;
        }
        UUID previous = session.selectedId;
        session.selectedId = firstValid(1.0F).map(candidate -> candidate.source().instanceId()).orElse(null);
        if (previous != null && !previous.equals(session.selectedId)) {
            SeatOpticsCameraRuntime.onSelectedCandidateInvalidated();
        }
    }

    /**
     * Builds and sorts the full candidate list just to take its head, so the default pick follows
     * ORDER.
     */
    private static Optional<Candidate> firstValid(float partialTick) {
        return candidates(partialTick).stream().findFirst();
    }

    private static Optional<Candidate> candidate(UUID sourceId, float partialTick) {
        ClientSession session = current;
        if (session == null) {
            return Optional.empty();
        }
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        WeaponHudSourceRef source = session.sources.get(sourceId);
        Entry entry = session.entries.get(sourceId);
        // A source is usable only if a level is loaded, the source is still listed, a snapshot is
        // held, and the source's dimension equals the current level's dimension.
        if (level == null
                || source == null
                || entry == null
                || !source.dimension().equals(level.dimension().location())) {
            return Optional.empty();
        }
        SeatOpticsSnapshot snapshot = entry.snapshot();
        PhysicsRenderView scopeView = renderView(level, snapshot.scopeBodyId(), partialTick).orElse(null);
        PhysicsRenderView providerView = renderView(level, snapshot.providerBodyId(), partialTick).orElse(null);
        if (scopeView == null || providerView == null) {
            return Optional.empty();
        }
        return Optional.of(new Candidate(source, snapshot, scopeView, providerView));
    }

    /**
     * The body id combines the current level's dimension with the snapshot's body UUID. A view
     * whose available() is false is treated the same as no view.
     */
    private static Optional<PhysicsRenderView> renderView(ClientLevel level, UUID bodyId, float partialTick) {
        return SynaxisClientPhysics
                .readRender(new BodyId(level.dimension(), bodyId), partialTick)
                .filter(PhysicsRenderView::available);
    }

    /**
     * Returns 0 when no level is loaded, so snapshots accepted then are stamped with tick 0.
     */
    private static long clientGameTick() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * The previous session and all of its entries are discarded outright, and the camera runtime
     * is told.
     */
    private static void replaceSession(ClientSession replacement) {
        current = replacement;
        SeatOpticsCameraRuntime.onSessionReplaced();
    }

    /**
     * An inactive message for a session other than the current one is ignored, so a late close for
     * an old session cannot clear a newer one.
     */
    private static void clearIfSession(UUID expectedSessionId) {
        if (current == null || !current.sessionId.equals(expectedSessionId)) {
            return;
        }
        current = null;
        SeatOpticsCameraRuntime.onSessionInvalidated();
    }

    /**
     * Everything needed to draw one source's optic. The scope and provider views were read at the
     * partialTick passed when the candidate was built.
     */
    public record Candidate(
            @NotNull WeaponHudSourceRef source,
            @NotNull SeatOpticsSnapshot snapshot,
            @NotNull PhysicsRenderView scopeView,
            @NotNull PhysicsRenderView providerView
    ) {
        public @NotNull String deviceName() {
            return snapshot.deviceName();
        }

        @Override
        public @NotNull WeaponHudSourceRef source() {
            return source;
        }

        @Override
        public @NotNull SeatOpticsSnapshot snapshot() {
            return snapshot;
        }

        @Override
        public @NotNull PhysicsRenderView scopeView() {
            return scopeView;
        }

        @Override
        public @NotNull PhysicsRenderView providerView() {
            return providerView;
        }
    }

    /**
     * receivedTick is the client game tick at receipt and is compared against SAFETY_TTL_TICKS in
     * clientTick.
     */
    private record Entry(SeatOpticsSnapshot snapshot, long receivedTick) {
    }

    /**
     * Keys in entries are always a subset of the keys in sources, because acceptSnapshot requires
     * a listed source and acceptSession trims both maps together. Both maps are insertion-ordered,
     * but callers see candidates in ORDER.
     */
    private static final class ClientSession {
        private final UUID sessionId;
        private WeaponHudSeatRef seat;
        private final Map<UUID, WeaponHudSourceRef> sources = new LinkedHashMap<>();
        private final Map<UUID, Entry> entries = new LinkedHashMap<>();
        /**
         * The selected source's instance id, or null. It can briefly point to a source whose
         * candidate no longer builds, until active or ensureSelection replaces it.
         */
        private UUID selectedId;

        private ClientSession(UUID sessionId, WeaponHudSeatRef seat) {
            this.sessionId = sessionId;
            this.seat = seat;
        }
    }
}
