/*
 * Hooks into blueprint saving for seat markers. Before blocks are saved, it visits every position
 * inside each frame's storage bounds. For each seat marker it finds, it expands the matching
 * frame's bounds to take in each non-air block the marker links to. After blocks are saved, it
 * goes through the saved seat markers and turns each seat link into a SourceMount at the center of
 * its target's saved block. It then writes that list with ArcadeMountPreviewSidecar.writeSources,
 * so the preview code can read the mounts back under SOURCE_ID.
 */
package com.brabefen.taov.arcade.infrastructure.sable.mount;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatMarkerBlockEntity;
import com.brabefen.taov.arcade.content.mount.SeatMarkerLink;
import com.brabefen.taov.arcade.content.mount.SeatViewLink;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSavedBlock;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

final class ArcadeSeatMarkerBlueprintEvent implements SableBlueprintEvent {

    static final ArcadeSeatMarkerBlueprintEvent INSTANCE =
            new ArcadeSeatMarkerBlueprintEvent();

    /**
     * Sharing SOURCE_ID ties this event's data to the key that readSources reads.
     */
    private static final ResourceLocation ID =
            ArcadeMountPreviewSidecar.SOURCE_ID;

    private ArcadeSeatMarkerBlueprintEvent() {
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void onSaveBeforeBlocks(
            BlueprintSaveSession session,
            CompoundTag data
    ) {
        // One mutable position is reused for the whole scan to avoid creating a new object for
        // every block. It is only passed to getBlockEntity and never kept.
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        for (SubLevelSaveFrame frame : session.frames()) {
            // Scan a copy, since including references expands the frame's own bounds.
            BoundingBox3i scanBounds =
                    new BoundingBox3i(frame.storageBounds());

            // Bounds are inclusive on both ends. For example, 0..2 on each axis visits 27
            // positions.
            for (int x = scanBounds.minX();
                 x <= scanBounds.maxX();
                 x++) {
                for (int y = scanBounds.minY();
                     y <= scanBounds.maxY();
                     y++) {
                    for (int z = scanBounds.minZ();
                         z <= scanBounds.maxZ();
                         z++) {
                        mutable.set(x, y, z);

                        BlockEntity blockEntity =
                                session.level()
                                        .getBlockEntity(mutable);

                        if (blockEntity
                                instanceof ArcadeSeatMarkerBlockEntity marker) {
                            includeMarkerReferences(
                                    session,
                                    frame,
                                    marker
                            );
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveAfterBlocks(
            BlueprintSaveSession session,
            CompoundTag data
    ) {
        // Insertion order keeps mounts in the order they are met. putIfAbsent lets the first link
        // for an id win.
        LinkedHashMap<
                MountId,
                ArcadeMountPreviewSidecar.SourceMount
                > mounts = new LinkedHashMap<>();


        for (BlueprintSavedBlock savedBlock
                : session.savedBlocks().blocks()) {

            if (!(savedBlock.blockEntity()
                    instanceof ArcadeSeatMarkerBlockEntity marker)) {
                continue;
            }

            // A link whose id MountId.of rejects is logged and skipped, so one bad link does not
            // abort the save.
            for (SeatMarkerLink link : marker.seatLinks()) {
                final MountId mountId;
                try {
                    mountId = MountId.of(link.mountId());
                } catch (IllegalArgumentException exception) {
                    TaovArcade.LOGGER.warn(
                            "Skipping blank mount id while saving seat marker at {}",
                            marker.getBlockPos()
                    );
                    continue;
                }

                // A link whose target has no saved block reference adds no mount and logs nothing.
                Optional<BlueprintBlockRef> target =
                        session.blockRef(
                                link.targetPos()
                        );

                target.ifPresent(ref -> {
                    // The coordinates sit at the block center. For example, local position
                    // (3,1,-2) becomes (3.5,1.5,-1.5).
                    ArcadeMountPreviewSidecar.SourceMount source =
                            new ArcadeMountPreviewSidecar.SourceMount(
                                    mountId,
                                    ref.subLevelId(),
                                    ref.localPos().getX() + 0.5D,
                                    ref.localPos().getY() + 0.5D,
                                    ref.localPos().getZ() + 0.5D
                            );

                    // A later link with an id already taken is dropped with a warning. The first
                    // position is kept.
                    if (mounts.putIfAbsent(
                            mountId,
                            source
                    ) != null) {
                        TaovArcade.LOGGER.warn(
                                "Skipping duplicate mount id {} while saving Arcade mount preview",
                                mountId.value()
                        );
                    }
                });
            }
        }

        // Written even when no mounts were found, so the stored list is then empty rather than
        // missing.
        ArcadeMountPreviewSidecar.writeSources(
                data,
                new ArrayList<>(mounts.values())
        );
    }

    /**
     * Each seat link adds one position, its target. Each view link adds three: the seat target,
     * the provider target and the origin base.
     */
    private static void includeMarkerReferences(
            BlueprintSaveSession session,
            SubLevelSaveFrame markerFrame,
            ArcadeSeatMarkerBlockEntity marker
    ) {
        for (SeatMarkerLink link : marker.seatLinks()) {
            includeBlock(
                    session,
                    markerFrame,
                    link.targetPos()
            );
        }

        for (SeatViewLink link : marker.seatViewLinks()) {
            includeBlock(
                    session,
                    markerFrame,
                    link.seatTargetPos()
            );

            includeBlock(
                    session,
                    markerFrame,
                    link.providerTargetPos()
            );

            includeBlock(
                    session,
                    markerFrame,
                    link.originBasePos()
            );
        }
    }

    private static void includeBlock(
            BlueprintSaveSession session,
            SubLevelSaveFrame fallbackFrame,
            BlockPos pos
    ) {
        // Null positions and air blocks never enlarge a frame.
        if (pos == null
                || session.level().getBlockState(pos).isAir()) {
            return;
        }

        // When no frame claims the position, the marker's own frame is grown instead.
        SubLevelSaveFrame frame =
                frameFor(session, pos)
                        .orElse(fallbackFrame);

        if (frame != null) {
            frame.storageBounds()
                    .expandTo(
                            pos.getX(),
                            pos.getY(),
                            pos.getZ()
                    );
        }
    }

    /**
     * Search order: first, a frame whose sub-level is the server sub-level containing pos, matched
     * by identity or by unique id. Next, the first frame whose bounds contain pos. Otherwise,
     * empty. In each step the first match in session order wins.
     */
    private static Optional<SubLevelSaveFrame> frameFor(
            BlueprintSaveSession session,
            BlockPos pos
    ) {
        SubLevel containing =
                Sable.HELPER.getContaining(
                        session.level(),
                        pos
                );

        if (containing instanceof ServerSubLevel serverSubLevel) {
            for (SubLevelSaveFrame frame
                    : session.frames()) {
                if (frame.subLevel() == serverSubLevel
                        || frame.sourceUuid()
                        .equals(
                                serverSubLevel.getUniqueId()
                        )) {
                    return Optional.of(frame);
                }
            }
        }

        for (SubLevelSaveFrame frame
                : session.frames()) {
            if (frame.contains(pos)) {
                return Optional.of(frame);
            }
        }

        return Optional.empty();
    }
}
