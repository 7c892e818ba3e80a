/*
 * Lets the rack's block item bind the placed rack to a hellfire director. Only a block that is the
 * director counts as a binding target. The chosen position is stored under the rack's
 * `LINKED_DIRECTOR` key in item data meant for the hellfire rack block entity type, and the player
 * then sees a confirmation message.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.guided.LinkedTargetRackBlockItem;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public class HellFireRackBlockItem extends LinkedTargetRackBlockItem {
    public HellFireRackBlockItem(@NotNull Block block, @NotNull Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean canBindTarget(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state) {
        // Accepts the director block only; other blocks are refused as targets.
        return state.is(TaovWeaponBlocks.HELLFIRE_DIRECTOR.get());
    }

    @Override
    protected @NotNull StateKey<BlockPos> linkedTargetStateKey() {
        // Same key the block entity persists, so the stored position is read as the rack's
        // director link.
        return HellFireRackBlockEntity.LINKED_DIRECTOR;
    }

    @Override
    protected @NotNull BlockEntityType<?> blockEntityTypeForItemData() {
        return TaovWeaponBlockEntities.HELLFIRE_RACK.get();
    }

    @Override
    protected @NotNull Component boundMessage(@NotNull BlockPos pos) {
        // The message is the same for every position; `pos` is not used.
        return TaovWeapons.UI_TEXT.text("hellfire_rack.message.bound_director");
    }
}
