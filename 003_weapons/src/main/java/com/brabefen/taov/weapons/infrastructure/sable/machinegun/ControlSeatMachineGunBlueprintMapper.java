/*
 * Keeps a control seat machine gun's link to its seat across blueprint save and placement. Saving
 * works on a copy of the default tag and runs the legacy NBT rewrite on it. It then adds a
 * blueprint reference to the seat when one exists. Placement reads that reference back after the
 * block entity loads, maps it to the placed seat position and stores it on the gun.
 */
package com.brabefen.taov.weapons.infrastructure.sable.machinegun;

import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunNbtMigration;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockRef;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.compat.BlueprintRefTags;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Blueprint mapper for {@link ControlSeatMachineGunBlockEntity}.
 */
public final class ControlSeatMachineGunBlueprintMapper implements SableBlueprintBlockMapper {

    private static final String LINKED_CONTROL_SEAT_REF = "taov_weapons:control_seat_machine_gun_linked_control_seat_ref";

    @Override
    @Nullable
    public CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        if (defaultTag == null || !(context.blockEntity() instanceof ControlSeatMachineGunBlockEntity machineGun)) {
            return defaultTag;
        }

        CompoundTag tag = defaultTag.copy();
        // The rewrite edits the copy in place and reports whether it changed anything. That flag
        // decides which tag each early exit returns.
        boolean migrated = ControlSeatMachineGunNbtMigration.rewriteLegacyState(tag);
        BlockPos seatPos = machineGun.linkedControlSeat();
        if (seatPos.equals(BlockPos.ZERO)) {
            // With no link, the rewritten copy is kept only if the migration changed it; otherwise
            // the untouched default tag is returned.
            return migrated ? tag : defaultTag;
        }

        Optional<BlueprintBlockRef> seatRef = context.blockRef(seatPos);
        if (seatRef.isEmpty()) {
            // Same choice when the seat has no reference in this blueprint.
            return migrated ? tag : defaultTag;
        }

        // The reference goes into the copy, which already holds any migrated fields.
        tag.put(LINKED_CONTROL_SEAT_REF, BlueprintRefTags.write(seatRef.get()));
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        if (!(blockEntity instanceof ControlSeatMachineGunBlockEntity machineGun)) {
            return;
        }

        // A tag saved without the key leaves the gun's loaded link as it is.
        Optional<BlueprintBlockRef> seatRef = BlueprintRefTags.read(loadedTag, LINKED_CONTROL_SEAT_REF);
        if (seatRef.isEmpty()) {
            return;
        }

        BlockPos mapped = context.mapBlock(seatRef.get());
        // An unmappable seat reference unlinks the gun by storing ZERO.
        machineGun.setLinkedControlSeat(mapped == null ? BlockPos.ZERO : mapped);
        machineGun.setChanged();
    }
}
