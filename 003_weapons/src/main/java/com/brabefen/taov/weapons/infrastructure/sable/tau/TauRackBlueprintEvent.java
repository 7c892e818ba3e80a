/*
 * Runs before blueprint blocks are saved, so that each TAU rack's linked view source block falls
 * inside some frame's storage bounds and the mapper can later turn it into a block ref. For each
 * frame it walks every position in the frame's bounds and looks for rack block entities. For each
 * rack found, it picks the frame for the source position: first by the server sub-level containing
 * it, then by any frame containing it, and otherwise the rack's own frame. It then expands that
 * frame's bounds to the source coordinates. The single INSTANCE is registered under ID.
 */
package com.brabefen.taov.weapons.infrastructure.sable.tau;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.tau.TauRackBlockEntity;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintSaveSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintEvent;
import dev.rew1nd.sableschematicapi.api.blueprint.SubLevelSaveFrame;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

final class TauRackBlueprintEvent implements SableBlueprintEvent {
    static final TauRackBlueprintEvent INSTANCE = new TauRackBlueprintEvent();
    private static final ResourceLocation ID = TaovWeapons.id("tau_rack/referenced_blocks");

    private TauRackBlueprintEvent() {
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void onSaveBeforeBlocks(BlueprintSaveSession session, CompoundTag data) {
        // One mutable position is reused for every lookup in the triple loop instead of allocating
        // a BlockPos per block.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (SubLevelSaveFrame frame : session.frames()) {
            // The loop limits come from scanBounds, built before scanning starts. includeBlock
            // expands frame.storageBounds(), not the box the loops read.
            BoundingBox3i scanBounds = new BoundingBox3i(frame.storageBounds());
            for (int x = scanBounds.minX(); x <= scanBounds.maxX(); x++) {
                for (int y = scanBounds.minY(); y <= scanBounds.maxY(); y++) {
                    for (int z = scanBounds.minZ(); z <= scanBounds.maxZ(); z++) {
                        pos.set(x, y, z);
                        BlockEntity blockEntity = session.level().getBlockEntity(pos);
                        if (blockEntity instanceof TauRackBlockEntity tauRack) {
                            includeBlock(session, frame, tauRack.linkedViewSource());
                        }
                    }
                }
            }
        }
    }

    private static void includeBlock(BlueprintSaveSession session, SubLevelSaveFrame fallbackFrame, BlockPos pos) {
        // A null source, BlockPos.ZERO (the value the mapper treats as no link) and an air block
        // are skipped, so no bounds grow for them.
        if (pos == null || pos.equals(BlockPos.ZERO) || session.level().getBlockState(pos).isAir()) {
            return;
        }

        // Falls back to the frame that holds the rack when no frame can be matched to the source
        // position.
        SubLevelSaveFrame frame = frameFor(session, pos).orElse(fallbackFrame);
        if (frame != null) {
            frame.storageBounds().expandTo(pos.getX(), pos.getY(), pos.getZ());
        }
    }

    private static Optional<SubLevelSaveFrame> frameFor(BlueprintSaveSession session, BlockPos pos) {
        // Matches the containing server sub-level to a frame either by object identity or by equal
        // source UUID.
        SubLevel containing = Sable.HELPER.getContaining(session.level(), pos);
        if (containing instanceof ServerSubLevel serverSubLevel) {
            for (SubLevelSaveFrame frame : session.frames()) {
                if (frame.subLevel() == serverSubLevel || frame.sourceUuid().equals(serverSubLevel.getUniqueId())) {
                    return Optional.of(frame);
                }
            }
        }

        // This second pass also covers positions not inside any server sub-level. The first frame
        // in frames() order whose contains accepts the position wins.
        for (SubLevelSaveFrame frame : session.frames()) {
            if (frame.contains(pos)) {
                return Optional.of(frame);
            }
        }
        return Optional.empty();
    }
}
