/*
 * Defines the horizontally facing player cannon controller block, whose settings behaviour comes
 * from the shared settings-block base. The codec recreates it from its properties, and the two
 * overrides tie it to its block entity class and registered entity type.
 */
package com.brabefen.taov.weapons.content.playercannon;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.block.HorizontalSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal player cannon controller. An empty hand opens the settings; the portal below powers it.
 */
public class PlayerCannonControllerBlock extends HorizontalSettingsBlock<PlayerCannonControllerBlockEntity> {
    /**
     * Needs only the properties constructor, so decoding stores nothing beyond the block's
     * properties.
     */
    public static final MapCodec<PlayerCannonControllerBlock> CODEC = simpleCodec(PlayerCannonControllerBlock::new);

    public PlayerCannonControllerBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<PlayerCannonControllerBlockEntity> getBlockEntityClass() {
        return PlayerCannonControllerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends PlayerCannonControllerBlockEntity> getBlockEntityType() {
        // Read from the registry holder on each call instead of a cached field.
        return TaovWeaponBlockEntities.PLAYER_CANNON_CONTROLLER.get();
    }
}
