/*
 * Before blocks are saved, walks every position in each save frame's storage bounds. For each
 * control seat machine gun found, it grows a frame's bounds to take in the gun's linked control
 * seat. The frame chosen is the one for the sub-level containing the seat, else the first frame
 * whose bounds contain it, else the frame being scanned. Growing the bounds before block saving is
 * what lets the gun's mapper later find a reference for the seat.
 */
package com.brabefen.taov.weapons.infrastructure.sable.machinegun;

import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlockEntity;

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

final class ControlSeatMachineGunBlueprintEvent implements SableBlueprintEvent {

    static final ControlSeatMachineGunBlueprintEvent INSTANCE = new ControlSeatMachineGunBlueprintEvent();

    private static final ResourceLocation ID =
            TaovWeapons.id("control_seat_machine_gun/referenced_blocks");

    private ControlSeatMachineGunBlueprintEvent() {
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void onSaveBeforeBlocks(BlueprintSaveSession session, CompoundTag data) {
        // One mutable position is reused for the whole scan instead of allocating one per block.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (SubLevelSaveFrame frame : session.frames()) {
            // Scan a copy, since includeBlock may grow the frame's bounds
            BoundingBox3i bounds = new BoundingBox3i(frame.storageBounds());
            // The loops treat max as inclusive, so a box from 0 to 2 on each axis visits 27
            // positions.
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                for (int y = bounds.minY(); y <= bounds.maxY(); y++) {
                    for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                        pos.set(x, y, z);
                        BlockEntity blockEntity = session.level().getBlockEntity(pos);
                        if (blockEntity instanceof ControlSeatMachineGunBlockEntity machineGun) {
                            includeBlock(session, frame, machineGun.linkedControlSeat());
                        }
                    }
                }
            }
        }
    }

    private static void includeBlock(BlueprintSaveSession session, SubLevelSaveFrame fallbackFrame, BlockPos pos) {
        // Unlinked guns report ZERO. A null position, ZERO or an air block adds nothing to the
        // blueprint.
        if (pos == null || pos.equals(BlockPos.ZERO) || session.level().getBlockState(pos).isAir()) {
            return;
        }

        // frameFor prefers the seat's own frame; the scanned frame is the fallback when none
        // matches.
        SubLevelSaveFrame frame = frameFor(session, pos).orElse(fallbackFrame);
        if (frame != null) {
            // Only the chosen frame's live bounds grow. The copy being scanned keeps its size for
            // the rest of this loop.
            frame.storageBounds().expandTo(pos.getX(), pos.getY(), pos.getZ());
        }
    }

    private static Optional<SubLevelSaveFrame> frameFor(BlueprintSaveSession session, BlockPos pos) {
        // The first match is by sub-level: a frame whose sub-level is the same object, or whose
        // source UUID equals the sub-level's ID.
        SubLevel subLevel = Sable.HELPER.getContaining(session.level(), pos);
        if (subLevel instanceof ServerSubLevel serverSubLevel) {
            for (SubLevelSaveFrame frame : session.frames()) {
                if (frame.subLevel() == serverSubLevel || frame.sourceUuid().equals(serverSubLevel.getUniqueId())) {
                    return Optional.of(frame);
                }
            }
        }

        // A position outside any sub-level, or in a sub-level with no frame, falls back to the
        // first frame whose bounds contain it.
        for (SubLevelSaveFrame frame : session.frames()) {
            if (frame.contains(pos)) {
                return Optional.of(frame);
            }
        }
        // An empty result makes includeBlock use the fallback frame.
        return Optional.empty();
    }
}
