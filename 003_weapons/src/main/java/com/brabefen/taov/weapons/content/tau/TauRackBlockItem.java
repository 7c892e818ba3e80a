/*
 * Places a TAU rack that can first be bound to a view source. Valid targets are Create seats and
 * blocks whose block entity is a camera or a control chair. The bound position is stored under
 * LINKED_VIEW_SOURCE as item data for the TAU rack block entity type, and a message confirms the
 * binding.
 */
package com.brabefen.taov.weapons.content.tau;

import com.simibubi.create.AllBlocks;
import com.brabefen.synaxis.content.blocks.camera.CameraBlockEntity;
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

public class TauRackBlockItem extends LinkedTargetRackBlockItem {

    public TauRackBlockItem(@NotNull Block block, @NotNull Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean canBindTarget(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
        // Seats are recognised by their block; cameras and control chairs by their block entity.
        if (AllBlocks.SEATS.contains(state.getBlock())) {
            return true;
        }
        return level.getBlockEntity(pos) instanceof CameraBlockEntity
                || level.getBlockEntity(pos) instanceof ControlChairBlockEntity;
    }

    @Override
    protected @NotNull StateKey<BlockPos> linkedTargetStateKey() {
        return TauRackBlockEntity.LINKED_VIEW_SOURCE;
    }

    @Override
    protected @NotNull BlockEntityType<?> blockEntityTypeForItemData() {
        return TaovWeaponBlockEntities.TAU_RACK.get();
    }

    @Override
    protected @NotNull Component boundMessage(@NotNull BlockPos pos) {
        // The confirmation text does not include the bound position.
        return TaovWeapons.UI_TEXT.text("tau_rack.message.bound_view_source");
    }
}
