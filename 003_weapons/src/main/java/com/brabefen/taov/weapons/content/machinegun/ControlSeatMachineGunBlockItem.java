/*
 * A block item for the control-seat machine gun that reuses the linked-target item flow but allows
 * binding only to control chairs. The bound position is stored under the machine gun block
 * entity's LINKED_CONTROL_SEAT state key. Item data is tied to the control-seat machine gun block
 * entity type. A successful bind shows a fixed UI text message.
 */
package com.brabefen.taov.weapons.content.machinegun;

import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.guided.LinkedTargetRackBlockItem;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class ControlSeatMachineGunBlockItem extends LinkedTargetRackBlockItem {
    public ControlSeatMachineGunBlockItem(@NotNull Block block, @NotNull Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean canBindTarget(
        @NotNull Level level,
        @NotNull BlockPos pos,
        @NotNull BlockState state
    ) {
        // Only the block entity at pos is checked, not the block state, so any block holding a
        // control chair block entity qualifies.
        return level.getBlockEntity(pos) instanceof ControlChairBlockEntity;
    }

    @Override
    protected @NotNull StateKey<BlockPos> linkedTargetStateKey() {
        return ControlSeatMachineGunBlockEntity.LINKED_CONTROL_SEAT;
    }

    @Override
    protected @NotNull BlockEntityType<?> blockEntityTypeForItemData() {
        return TaovWeaponBlockEntities.CONTROL_SEAT_MACHINE_GUN.get();
    }

    @Override
    protected @NotNull Component boundMessage(@NotNull BlockPos pos) {
        // The bound position is not included in the message.
        return TaovWeapons.UI_TEXT.text("control_seat_machine_gun.message.bound_control_seat");
    }
}
