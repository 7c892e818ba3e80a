/*
 * Defines a horizontally facing controller block on top of HorizontalSettingsBlock, bound to the
 * automatic secondary cannon controller block entity. Its codec rebuilds the block from its
 * properties alone. The two overrides give the block entity class and look up the registered block
 * entity type.
 */
package com.brabefen.taov.weapons.content.autocannon;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.block.HorizontalSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jetbrains.annotations.NotNull;

/**
 * Horizontal automatic secondary cannon controller. An empty hand opens the settings.
 */
public class AutomaticSecondaryCannonControllerBlock extends HorizontalSettingsBlock<AutomaticSecondaryCannonControllerBlockEntity> {
    /**
     * simpleCodec builds the codec from the properties constructor only, so the block has no other
     * serialised fields.
     */
    public static final MapCodec<AutomaticSecondaryCannonControllerBlock> CODEC = simpleCodec(AutomaticSecondaryCannonControllerBlock::new);

    public AutomaticSecondaryCannonControllerBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected @NotNull MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public Class<AutomaticSecondaryCannonControllerBlockEntity> getBlockEntityClass() {
        return AutomaticSecondaryCannonControllerBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends AutomaticSecondaryCannonControllerBlockEntity> getBlockEntityType() {
        // The type is read from its registry holder each time this is called, so the call only
        // works after the block entity types have been registered.
        return TaovWeaponBlockEntities.AUTOMATIC_SECONDARY_CANNON_CONTROLLER.get();
    }
}
