/*
 * Sends each online player the encoded previews for the blueprints in a catalog view, and skips
 * any blueprint that player has already received. Encoded previews are cached per blueprint id and
 * shared by all players. The sets of sent ids are kept per player until close() or clear() drops
 * them. Entries go out in batches of at most 8, and a batch is flushed before it would pass 1 MiB
 * of image data. A session record can drive the same path through snapshotAccess() and
 * syncFromSession().
 */
package com.brabefen.taov.arcade.infrastructure.server;

import com.brabefen.taov.arcade.infrastructure.network.ArcadePackets;
import com.brabefen.taov.arcade.infrastructure.network.ClientboundArcadeBlueprintPreviewsPayload;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintPreviewCodec;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintPreviewImage;
import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintSource;
import com.brabefen.taov.arcade.infrastructure.sable.mount.ArcadeMountPreviewSidecar;
import com.brabefen.taov.arcade.runtime.identity.BlueprintId;
import com.brabefen.taov.arcade.runtime.identity.MountId;
import com.brabefen.taov.arcade.runtime.session.GlobalSessionRecord;
import com.brabefen.taov.arcade.runtime.view.CommonViewSlots;
import com.brabefen.taov.arcade.runtime.view.model.BlueprintCatalogView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.NotNull;

public final class ArcadeBlueprintPreviewSyncService {

    private static final int MAX_BATCH_ENTRIES = 8;
    /**
     * 1024 * 1024 = 1,048,576 bytes, counted only from the PNG data arrays, not from the full
     * packet size.
     */
    private static final int MAX_BATCH_BYTES = 1024 * 1024;

    private final MinecraftServer server;
    private final ArcadeBlueprintSource blueprints;
    /**
     * Every result is cached, including PreviewResources.EMPTY for an unknown or unparsable id, so
     * a failed lookup is not retried until clear().
     */
    private final Map<BlueprintId, PreviewResources> encodedPreviews = new HashMap<>();
    private final Map<UUID, Set<BlueprintId>> sentByPlayer = new HashMap<>();

    public ArcadeBlueprintPreviewSyncService(
        @NotNull MinecraftServer server,
        @NotNull ArcadeBlueprintSource blueprints
    ) {
        this.server = Objects.requireNonNull(server, "server");
        this.blueprints = Objects.requireNonNull(blueprints, "blueprints");
    }

    public void sync(@NotNull UUID playerId, @NotNull BlueprintCatalogView catalog) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        // An offline player gets nothing, and no sent set is created for them.
        if (player == null) {
            return;
        }

        // The sent set outlives this call, so a later sync for the same player only sends
        // blueprints that are new to the catalog.
        Set<BlueprintId> sent = sentByPlayer.computeIfAbsent(playerId, ignored -> new HashSet<>());
        ArrayList<ClientboundArcadeBlueprintPreviewsPayload.Entry> entries = new ArrayList<>();
        int batchBytes = 0;

        for (BlueprintCatalogView.BlueprintOptionView blueprint : catalog.blueprints()) {
            BlueprintId blueprintId = blueprint.blueprintId();
            if (sent.contains(blueprintId)) {
                continue;
            }

            PreviewResources preview = encodedPreviews.computeIfAbsent(blueprintId, this::encode);
            // The id is marked as sent before any packet goes out, even when its preview is EMPTY.
            // The player then gets an entry with both previews absent and is not sent that
            // blueprint again.
            sent.add(blueprintId);

            int previewBytes = preview.byteSize();
            // Flush the current batch before it would exceed the entry or byte limit
            if (!entries.isEmpty() && (entries.size() >= MAX_BATCH_ENTRIES || batchBytes + previewBytes > MAX_BATCH_BYTES)) {
                send(player, entries);
                entries.clear();
                batchBytes = 0;
            }

            entries.add(new ClientboundArcadeBlueprintPreviewsPayload.Entry(
                blueprintId,
                preview.catalogPreview(),
                preview.mountPreview()
            ));
            batchBytes += previewBytes;
        }

        if (!entries.isEmpty()) {
            send(player, entries);
        }
    }

    public void syncFromSession(
        @NotNull UUID playerId,
        @NotNull GlobalSessionSnapshotAccess session
    ) {
        session.blueprintCatalog().ifPresent(catalog -> sync(playerId, catalog));
    }

    public void close(@NotNull UUID playerId) {
        sentByPlayer.remove(playerId);
    }

    public void clear() {
        encodedPreviews.clear();
        sentByPlayer.clear();
    }

    /**
     * The id string must parse as a ResourceLocation. Each half of the result is optional on its
     * own: the catalog image comes from the blueprint's preview, and the mount image and per-mount
     * pixel coordinates come from its global extra data.
     */
    private @NotNull PreviewResources encode(@NotNull BlueprintId blueprintId) {
        ResourceLocation key = ResourceLocation.tryParse(blueprintId.value());
        if (key == null) {
            return PreviewResources.EMPTY;
        }

        return blueprints.blueprint(key)
            .map(cached -> {
                Optional<ArcadeBlueprintPreviewImage> catalog =
                    ArcadeBlueprintPreviewCodec.encodePng(cached.blueprint().preview());
                Optional<ClientboundArcadeBlueprintPreviewsPayload.MountPreview> mounts =
                    ArcadeMountPreviewSidecar.readPreview(cached.blueprint().globalExtraData())
                        .map(preview -> {
                            // Each mount pixel is copied into the payload's own Pixel type, keyed
                            // by the same MountId.
                            Map<MountId, ClientboundArcadeBlueprintPreviewsPayload.Pixel> pixels = new HashMap<>();
                            preview.mountPixels().forEach((mountId, pixel) ->
                                pixels.put(mountId, new ClientboundArcadeBlueprintPreviewsPayload.Pixel(pixel.x(), pixel.y())));
                            return new ClientboundArcadeBlueprintPreviewsPayload.MountPreview(
                                preview.image(),
                                pixels
                            );
                        });
                return new PreviewResources(
                    catalog,
                    mounts
                );
            })
            .orElse(PreviewResources.EMPTY);
    }

    private static void send(
        ServerPlayer player,
        ArrayList<ClientboundArcadeBlueprintPreviewsPayload.Entry> entries
    ) {
        ArcadePackets.sendBlueprintPreviews(
            player,
            new ClientboundArcadeBlueprintPreviewsPayload(List.copyOf(entries))
        );
    }

    public interface GlobalSessionSnapshotAccess {

        @NotNull Optional<BlueprintCatalogView> blueprintCatalog();
    }

    public static @NotNull GlobalSessionSnapshotAccess snapshotAccess(GlobalSessionRecord session) {
        Objects.requireNonNull(session, "session");
        // The snapshot is read each time blueprintCatalog() is called, so the accessor always sees
        // the session's current catalog view.
        return () -> session.snapshot().value(CommonViewSlots.BLUEPRINT_CATALOG);
    }

    private record PreviewResources(
        Optional<ArcadeBlueprintPreviewImage> catalogPreview,
        Optional<ClientboundArcadeBlueprintPreviewsPayload.MountPreview> mountPreview
    ) {
        private static final PreviewResources EMPTY = new PreviewResources(Optional.empty(), Optional.empty());

        /**
         * The size is the catalog PNG length plus the mount image length, and it is 0 for EMPTY.
         */
        int byteSize() {
            return catalogPreview.map(image -> image.data().length).orElse(0)
                + mountPreview.map(preview -> preview.image().data().length).orElse(0);
        }
    }
}
