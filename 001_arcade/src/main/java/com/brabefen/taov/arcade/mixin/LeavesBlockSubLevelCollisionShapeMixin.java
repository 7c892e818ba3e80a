/*
 * Gives every Minecraft leaves block an empty collision shape inside Sable sub-levels, without
 * changing its normal world collision.
 */
package com.brabefen.taov.arcade.mixin;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LeavesBlock.class)
public abstract class LeavesBlockSubLevelCollisionShapeMixin implements BlockSubLevelCollisionShape {
    @Override
    public VoxelShape getSubLevelCollisionShape(final BlockGetter blockGetter, final BlockState state) {
        // Returns empty for every block state, so leaves never collide inside a sub-level.
        return Shapes.empty();
    }
}
