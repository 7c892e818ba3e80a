package com.brabefen.taov.weapons.content.machinegun;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.content.block.RotatableSettingsBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable machine gun with one to three parallel barrels. Redstone changes go to the block
 * entity, the inventory drops when the block is replaced, and an empty hand opens the settings.
 */
public class MachineGunBlock extends RotatableSettingsBlock<MachineGunBlockEntity> {
    public static final MapCodec<MachineGunBlock> CODEC = simpleCodec(MachineGunBlock::new);
    /**
     * Number of side-by-side barrels, 1 to 3. Placement gives 1; nothing in this mod changes it
     * afterwards, so other counts come only from saved or edited block states.
     */
    public static final IntegerProperty PARALLEL_COUNT = IntegerProperty.create("parallel_count", 1, 3);

    public MachineGunBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties, MachineGunBlockEntity::onRedstoneUpdate, MachineGunBlockEntity::dropInventory);
    }

    @Override
    protected @NotNull MapCodec<? extends FullRotationBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PARALLEL_COUNT);
    }

    @Override
    public Class<MachineGunBlockEntity> getBlockEntityClass() {
        return MachineGunBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends MachineGunBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.MACHINE_GUN.get();
    }
}
