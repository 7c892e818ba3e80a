package com.brabefen.taov.weapons.content.machinegun;

import com.mojang.serialization.MapCodec;
import com.simibubi.create.foundation.block.IBE;
import com.brabefen.synaxis.foundation.blockentity.NetworkBlockEntityAccess;
import com.brabefen.synaxis.foundation.ui.ldlib.NetworkBlockEntityBlockUi;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

/**
 * Rotatable machine gun with one to three parallel barrels. Redstone changes go to the block
 * entity, the inventory drops when the block is replaced, and an empty hand opens the settings.
 */
public class MachineGunBlock extends FullRotationBlock implements IBE<MachineGunBlockEntity>, NetworkBlockEntityBlockUi {
    public static final MapCodec<MachineGunBlock> CODEC = simpleCodec(MachineGunBlock::new);
    /**
     * Number of side-by-side barrels, 1 to 3. Placement gives 1; nothing in this mod changes it
     * afterwards, so other counts come only from saved or edited block states.
     */
    public static final IntegerProperty PARALLEL_COUNT = IntegerProperty.create("parallel_count", 1, 3);

    public MachineGunBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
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
    protected void neighborChanged(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                   @NotNull Block neighborBlock, @NotNull BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide()) {
            withBlockEntityDo(level, pos, be -> be.onRedstoneUpdate(level.getBestNeighborSignal(pos)));
        }
    }

    @Override
    protected void onRemove(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState newState, boolean movedByPiston) {
        // Only a different block drops the inventory; state changes of this block keep it.
        if (!state.is(newState.getBlock())) {
            withBlockEntityDo(level, pos, MachineGunBlockEntity::dropInventory);
        }
        IBE.onRemove(state, level, pos, newState);
    }

    @Override
    protected @NotNull InteractionResult useWithoutItem(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                                                        @NotNull Player player, @NotNull BlockHitResult hitResult) {
        // Settings open on the server, and only with an empty main hand.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof NetworkBlockEntityAccess blockEntity
                && player instanceof ServerPlayer serverPlayer
                && player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            blockEntity.openSettings(serverPlayer);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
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
