package com.brabefen.taov.core.airweapon.identity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.NotNull;

public final class AirWeaponIds {
    private AirWeaponIds() {
    }

    /**
     * Built from the dimension, the block's registry path and the block position, for example
     * "minecraft:overworld:rocket_pod:10,64,-3", the same shape as the mounted-cannon ids. The id
     * stays the same for as long as the launcher stays in place.
     */
    public static @NotNull AirWeaponId fromBlockEntity(@NotNull BlockEntity blockEntity) {
        Level level = blockEntity.getLevel();
        String dimension = level == null ? "unknown" : level.dimension().location().toString();
        String kind = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock()).getPath();
        BlockPos pos = blockEntity.getBlockPos();
        return new AirWeaponId(dimension + ":" + kind + ":" + pos.getX() + "," + pos.getY() + "," + pos.getZ());
    }
}
