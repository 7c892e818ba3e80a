/*
 * Runs one server-side manager session per player for a held cluster manager item, keyed by the
 * player's UUID. open checks the held item, its binding and the seed body, then snapshots the
 * controllers found across the seed's body cluster, opens the held-item UI and sends a first view.
 * Client actions come back through action, which needs the session's random token and a
 * still-valid session before Session.apply changes a controller and re-sends the view. Each server
 * tick drops sessions that are no longer valid or whose seed body is gone, and pushes view updates
 * while a blacklist is open. Logout and server stop discard sessions.
 */
package com.brabefen.taov.weapons.content.autocannon.manager;

import com.lowdragmc.lowdraglib2.gui.factory.HeldItemUIMenuType;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.taov.core.firecontrol.FireControlTargetBodyResolvers;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.core.foundation.server.effect.TaovCoreEffectServices;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryBlacklistEntry;
import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlockEntity;
import com.brabefen.taov.weapons.infrastructure.network.ClientboundSecondaryCannonManagerViewPayload;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundSecondaryCannonManagerActionPayload;
import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SecondaryCannonManagerSessions {
    /**
     * Holds at most one session per player, since open replaces any earlier session for the same
     * UUID through put.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Lifetime passed to the outline service for every highlight this class requests.
     */
    private static final int OUTLINE_TICKS = 100;
    /**
     * Caps how many cluster bodies one highlightCluster call outlines.
     */
    private static final int MAX_OUTLINED_BODIES = 256;
    /**
     * Packed colors handed to the outline service: one for single controller blocks, one for
     * target and blacklist clusters.
     */
    private static final int CONTROLLER_COLOR = 0xFF00FFFF;
    private static final int TARGET_COLOR = 0xFFFFFF00;
    /**
     * Guards register so the three listeners are added to the event bus once, however often
     * register is called.
     */
    private static boolean registered;

    private SecondaryCannonManagerSessions() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(SecondaryCannonManagerSessions::onServerTick);
        NeoForge.EVENT_BUS.addListener(SecondaryCannonManagerSessions::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(SecondaryCannonManagerSessions::onServerStopped);
    }

    /**
     * Runs after each server tick and drives the validity checks and periodic view pushes in tick.
     */
    private static void onServerTick(ServerTickEvent.Post event) {
        tick(event.getServer());
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        close(event.getEntity().getUUID());
    }

    /**
     * Only empties the map; open containers are not closed here.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.clear();
    }

    public static void open(@NotNull ServerPlayer player, @NotNull InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The held stack must be the manager item; otherwise nothing opens and no session is
        // created.
        if (!(stack.getItem() instanceof SecondaryCannonClusterManagerItem)) {
            return;
        }
        SecondaryCannonManagerBinding binding = stack.get(TaovWeaponDataComponents.SECONDARY_CANNON_MANAGER_BINDING.get());
        // An unbound item, or one bound to another dimension than the player's current one, opens
        // nothing.
        if (binding == null || !player.level().dimension().location().equals(binding.dimension())) {
            return;
        }
        // Uses the player's dimension, which the check above has just matched to the binding's
        // dimension.
        BodyId seed = new BodyId(player.serverLevel().dimension(), binding.seedBody());
        // The seed body must exist and be non-empty, because the controller scan starts from its
        // cluster.
        if (SynaxisPhysics.body(seed).filter(view -> !view.isEmpty()).isEmpty()) {
            return;
        }
        Session session = new Session(player, hand, binding, seed);
        // Controllers are gathered before the UI opens and the first view is sent, so the first
        // view already lists them.
        session.refreshControllers();
        SESSIONS.put(player.getUUID(), session);
        HeldItemUIMenuType.openUI(player, hand);
        session.sendView();
    }

    public static void action(@NotNull ServerPlayer player, @NotNull ServerboundSecondaryCannonManagerActionPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        // Any mismatch, including a token from an earlier session after the item was reopened,
        // removes the current session instead of ignoring the payload.
        if (session == null || !session.token.equals(payload.token()) || !session.valid()) {
            close(player.getUUID());
            return;
        }
        session.apply(payload);
    }

    /**
     * Only drops the map entry; callers that need the menu gone call closeContainer themselves.
     */
    public static void close(@NotNull UUID playerId) {
        SESSIONS.remove(playerId);
    }

    public static void tick(@NotNull MinecraftServer server) {
        List<UUID> invalid = new ArrayList<>();
        // Iterates a copy and removes entries only at the end, so the map is not changed while its
        // values are walked.
        for (Session session : List.copyOf(SESSIONS.values())) {
            if (!session.valid()) {
                session.player.closeContainer();
                invalid.add(session.player.getUUID());
                continue;
            }
            // Timing follows the game time of the player's own level, not a counter kept by this
            // class.
            long tick = session.player.serverLevel().getGameTime();
            // The seed-body lookup runs only on game ticks divisible by 20, while valid() is
            // checked every tick.
            if (tick % 20L == 0L && SynaxisPhysics.body(session.seed).filter(view -> !view.isEmpty()).isEmpty()) {
                session.player.closeContainer();
                invalid.add(session.player.getUUID());
                continue;
            }
            // Pushes a view every 5 game ticks only while a blacklist is open, so current-target
            // and blacklist revisions stay current; statuses still come from the last blacklist
            // resolution.
            if (session.selectedController != null) {
                if (tick % 5L == 0L) {
                    session.sendView();
                }
            }
        }
        invalid.forEach(SESSIONS::remove);
    }

    /**
     * Per-player state: the cached controller list, the selected controller, and its last
     * blacklist resolution with the bodies resolved for each entry serial.
     */
    private static final class Session {
        private final ServerPlayer player;
        private final InteractionHand hand;
        private final SecondaryCannonManagerBinding binding;
        private final BodyId seed;
        /**
         * Random per session, sent in every view and required on every incoming action.
         */
        private final UUID token = UUID.randomUUID();
        /**
         * Keeps controllers in the order sorted by refreshControllers, which sendView uses for its
         * rows.
         */
        private final LinkedHashMap<UUID, ControllerRef> controllers = new LinkedHashMap<>();
        /**
         * Maps blacklist entry serials to resolved bodies so highlight requests need only a
         * serial.
         */
        private final Map<Long, BodyId> resolvedBlacklistBodies = new HashMap<>();
        private @Nullable UUID selectedController;
        private AutomaticSecondaryCannonControllerBlockEntity.@Nullable BlacklistResolution blacklistResolution;

        private Session(ServerPlayer player, InteractionHand hand, SecondaryCannonManagerBinding binding, BodyId seed) {
            this.player = player;
            this.hand = hand;
            this.binding = binding;
            this.seed = seed;
        }

        /**
         * Fails if the player is gone or dead, changed dimension, or no longer holds in the same
         * hand a manager item whose binding equals the one captured at open.
         */
        private boolean valid() {
            if (player.isRemoved() || !player.isAlive() || !player.level().dimension().location().equals(binding.dimension())) {
                return false;
            }
            ItemStack stack = player.getItemInHand(hand);
            return stack.getItem() instanceof SecondaryCannonClusterManagerItem
                    && binding.equals(stack.get(TaovWeaponDataComponents.SECONDARY_CANNON_MANAGER_BINDING.get()));
        }

        /**
         * Rebuilds the controller cache from the seed's current cluster; a controller on a body
         * that left the cluster disappears from the list.
         */
        private void refreshControllers() {
            ArrayList<ControllerRef> found = new ArrayList<>();
            ServerLevel level = player.serverLevel();
            for (UUID bodyUuid : TaovShaolibSourceBodies.sourceBodyClusterIds(seed)) {
                BodyId body = new BodyId(level.dimension(), bodyUuid);
                for (AutomaticSecondaryCannonControllerBlockEntity controller
                        : BodyBlockNetworkService.activeObjects(level, body, AutomaticSecondaryCannonControllerBlockEntity.class)) {
                    if (controller.isRemoved() || controller.getLevel() == null) {
                        continue;
                    }
                    // The id depends only on body and position, so the same controller keeps its
                    // id across refreshes.
                    UUID id = controllerId(body, controller.getBlockPos());
                    found.add(new ControllerRef(id, body, controller.getBlockPos().immutable(), controller.deviceName()));
                }
            }
            // Orders by device name ignoring case, then x, y, z, then body id; for example "Alpha"
            // at (5,1,0) sorts before "beta" at (0,0,0), and two "Gun" controllers are ordered by
            // x.
            found.sort(Comparator
                    .comparing((ControllerRef ref) -> ref.deviceName.toLowerCase(Locale.ROOT))
                    .thenComparingInt(ref -> ref.pos.getX())
                    .thenComparingInt(ref -> ref.pos.getY())
                    .thenComparingInt(ref -> ref.pos.getZ())
                    .thenComparing(ref -> ref.body.id()));
            controllers.clear();
            // If two refs share an id, the one earlier in sort order is kept.
            found.forEach(ref -> controllers.putIfAbsent(ref.id, ref));
            // A selected controller that vanished clears the blacklist state so no stale rows or
            // highlights remain.
            if (selectedController != null && !controllers.containsKey(selectedController)) {
                selectedController = null;
                blacklistResolution = null;
                resolvedBlacklistBodies.clear();
            }
        }

        /**
         * Applies one client action; most branches change state, then send a fresh view, and
         * unknown actions do nothing.
         */
        private void apply(ServerboundSecondaryCannonManagerActionPayload payload) {
            switch (payload.action()) {
                case CLOSE -> close(player.getUUID());
                case REFRESH_CONTROLLERS -> {
                    refreshControllers();
                    sendView();
                }
                case OPEN_CONTROLLER -> openController(payload.controllerId());
                case HIGHLIGHT_CONTROLLER -> highlightController(payload.controllerId());
                case OPEN_BLACKLIST -> {
                    // The id is stored without checking the cache; an unknown id resolves to no
                    // controller and the view shows an empty "none" blacklist.
                    selectedController = payload.controllerId();
                    refreshBlacklist();
                    sendView();
                }
                case CLOSE_BLACKLIST -> {
                    selectedController = null;
                    blacklistResolution = null;
                    resolvedBlacklistBodies.clear();
                    sendView();
                }
                case IGNORE_CURRENT -> controller(payload.controllerId()).ifPresent(controller -> {
                    controller.ignoreCurrentTarget(payload.value());
                    refreshBlacklist();
                    sendView();
                });
                case HIGHLIGHT_CURRENT -> highlightCurrent(payload.controllerId(), payload.value());
                case REFRESH_BLACKLIST, REFRESH_BLACKLIST_ENTRY -> {
                    refreshBlacklist();
                    sendView();
                }
                case PRUNE_BLACKLIST -> controller(payload.controllerId()).ifPresent(controller -> {
                    // The prune result replaces the stored resolution directly instead of
                    // resolving again.
                    blacklistResolution = controller.pruneBlacklist(payload.value());
                    rebuildResolvedBodies();
                    sendView();
                });
                case CLEAR_BLACKLIST -> controller(payload.controllerId()).ifPresent(controller -> {
                    controller.clearBlacklist(payload.value());
                    refreshBlacklist();
                    sendView();
                });
                case HIGHLIGHT_BLACKLIST_ENTRY -> highlightBlacklistEntry(payload.value());
                case REMOVE_BLACKLIST_ENTRY -> removeBlacklistEntry(payload.controllerId(), payload.value());
                default -> {
                }
            }
        }

        /**
         * Removes the session and closes the manager menu before opening the controller's own
         * settings, so the manager UI is not resumed afterwards.
         */
        private void openController(UUID id) {
            controller(id).ifPresent(controller -> {
                close(player.getUUID());
                player.closeContainer();
                controller.openSettings(player);
            });
        }

        /**
         * Outlines only the controller's block, and only when the id is cached and the controller
         * is still live.
         */
        private void highlightController(UUID id) {
            ControllerRef ref = controllers.get(id);
            if (ref == null || controller(id).isEmpty()) {
                return;
            }
            TaovCoreEffectServices.bodyOutlines(player.server).revealBlock(
                    player.serverLevel().dimension().location().toString(),
                    Set.of(player.getUUID()),
                    ref.body.id(),
                    ref.pos,
                    CONTROLLER_COLOR,
                    OUTLINE_TICKS
            );
        }

        /**
         * expectedRevision must match the controller's current target revision, so a target that
         * changed after the client's last view is not highlighted.
         */
        private void highlightCurrent(UUID id, long expectedRevision) {
            controller(id).ifPresent(controller -> {
                AutomaticSecondaryCannonControllerBlockEntity.CurrentTargetSnapshot current = controller.currentTargetSnapshot();
                if (current.revision() != expectedRevision || current.reference() == null) {
                    return;
                }
                FireControlTargetBodyResolvers.resolve(
                        player.serverLevel(),
                        current.reference(),
                        player.serverLevel().getGameTime()
                ).ifPresent(this::highlightCluster);
            });
        }

        /**
         * Uses the bodies from the last resolution; serials that resolved to no body highlight
         * nothing.
         */
        private void highlightBlacklistEntry(long serial) {
            BodyId body = resolvedBlacklistBodies.get(serial);
            if (body != null) {
                highlightCluster(body);
            }
        }

        private void highlightCluster(BodyId body) {
            // Sorting before the limit makes the capped subset repeatable: the lowest 256 UUIDs by
            // UUID ordering.
            Set<UUID> ids = TaovShaolibSourceBodies.sourceBodyClusterIds(body).stream()
                    .sorted()
                    .limit(MAX_OUTLINED_BODIES)
                    .collect(Collectors.toCollection(LinkedHashSet::new));
            TaovCoreEffectServices.bodyOutlines(player.server).reveal(
                    player.serverLevel().dimension().location().toString(),
                    Set.of(player.getUUID()),
                    ids,
                    TARGET_COLOR,
                    OUTLINE_TICKS
            );
        }

        /**
         * Looks up the entry by serial so its key can be passed along; an unknown serial or
         * controller changes nothing.
         */
        private void removeBlacklistEntry(UUID id, long serial) {
            controller(id).ifPresent(controller -> controller.blacklistEntries().stream()
                    .filter(entry -> entry.serial() == serial)
                    .findFirst()
                    .ifPresent(entry -> {
                        controller.removeBlacklistEntry(serial, entry.key());
                        refreshBlacklist();
                        sendView();
                    }));
        }

        /**
         * Without a selection nothing is resolved; with a selection that no longer resolves, the
         * stored resolution and bodies are cleared.
         */
        private void refreshBlacklist() {
            if (selectedController == null) {
                return;
            }
            controller(selectedController).ifPresentOrElse(controller -> {
                blacklistResolution = controller.resolveBlacklist();
                rebuildResolvedBodies();
            }, () -> {
                blacklistResolution = null;
                resolvedBlacklistBodies.clear();
            });
        }

        /**
         * Entries without a resolved body are left out of the map.
         */
        private void rebuildResolvedBodies() {
            resolvedBlacklistBodies.clear();
            if (blacklistResolution == null) {
                return;
            }
            blacklistResolution.entries().forEach(entry -> {
                if (entry.bodyId() != null) {
                    resolvedBlacklistBodies.put(entry.entry().serial(), entry.bodyId());
                }
            });
        }

        /**
         * Re-queries the live block network on every call and matches by position and removed
         * flag, so a cached ref may yield empty after the block goes away.
         */
        private Optional<AutomaticSecondaryCannonControllerBlockEntity> controller(UUID id) {
            ControllerRef ref = controllers.get(id);
            if (ref == null) {
                return Optional.empty();
            }
            return BodyBlockNetworkService.activeObjects(player.serverLevel(), ref.body, AutomaticSecondaryCannonControllerBlockEntity.class).stream()
                    .filter(controller -> !controller.isRemoved() && controller.getBlockPos().equals(ref.pos))
                    .findFirst();
        }

        private void sendView() {
            // Each row's live flag comes from a fresh controller lookup, one per cached
            // controller.
            List<SecondaryCannonManagerView.ControllerRow> rows = controllers.values().stream()
                    .map(ref -> new SecondaryCannonManagerView.ControllerRow(ref.id, ref.deviceName, controller(ref.id).isPresent()))
                    .toList();
            SecondaryCannonManagerView.BlacklistView blacklist = selectedController == null
                    ? null
                    : blacklistView(selectedController);
            // Combines the binding's dimension and seed body with a "|" separator, so views from
            // the same binding share a key.
            String cacheKey = binding.dimension() + "|" + binding.seedBody();
            PacketDistributor.sendToPlayer(player, new ClientboundSecondaryCannonManagerViewPayload(
                    new SecondaryCannonManagerView(token, cacheKey, rows, blacklist)
            ));
        }

        /**
         * A controller that no longer resolves gets a placeholder view with zero revisions, kind
         * "none" and no rows.
         */
        private SecondaryCannonManagerView.@Nullable BlacklistView blacklistView(UUID id) {
            Optional<AutomaticSecondaryCannonControllerBlockEntity> resolvedController = controller(id);
            if (resolvedController.isEmpty()) {
                return new SecondaryCannonManagerView.BlacklistView(id, 0L, 0L, "none", List.of());
            }
            AutomaticSecondaryCannonControllerBlockEntity controller = resolvedController.get();
            AutomaticSecondaryCannonControllerBlockEntity.CurrentTargetSnapshot target = controller.currentTargetSnapshot();
            Map<Long, String> statuses = new HashMap<>();
            if (blacklistResolution != null) {
                // Statuses are lower-cased enum names from the last resolution, keyed by entry
                // serial.
                blacklistResolution.entries().forEach(entry -> statuses.put(entry.entry().serial(), entry.status().name().toLowerCase(Locale.ROOT)));
            }
            // Lists entries by descending serial; entries missing from the last resolution show as
            // "unchecked".
            List<SecondaryCannonManagerView.BlacklistRow> entries = controller.blacklistEntries().stream()
                    .sorted(Comparator.comparingLong(AutomaticSecondaryBlacklistEntry::serial).reversed())
                    .map(entry -> new SecondaryCannonManagerView.BlacklistRow(entry.serial(), statuses.getOrDefault(entry.serial(), "unchecked")))
                    .toList();
            return new SecondaryCannonManagerView.BlacklistView(
                    id,
                    controller.blacklistRevision(),
                    target.revision(),
                    target.kind().name().toLowerCase(Locale.ROOT),
                    entries
            );
        }
    }

    // Stable id derived from the owning body and the block position.
    private static UUID controllerId(BodyId body, BlockPos pos) {
        // Builds a name-based UUID from the body id and packed position, so equal inputs always
        // give the same id.
        return UUID.nameUUIDFromBytes((body.id() + ":" + pos.asLong()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Cached snapshot of one controller taken during refreshControllers; the block entity itself
     * is found again through controller().
     */
    private record ControllerRef(UUID id, BodyId body, BlockPos pos, String deviceName) {
    }
}
