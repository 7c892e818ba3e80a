/*
 * A directional block for a guided missile payload whose only state is its FACING property. On
 * placement it turns toward the player. The codec rebuilds the block from its properties, and
 * generateBlockState maps every facing to one shared, already existing model during data
 * generation.
 */
package com.brabefen.taov.weapons.content.guided;

import com.mojang.serialization.MapCodec;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.jetbrains.annotations.NotNull;

public class GuidedMissilePayloadBlock extends DirectionalBlock {
    public static final MapCodec<GuidedMissilePayloadBlock> CODEC = simpleCodec(GuidedMissilePayloadBlock::new);

    public GuidedMissilePayloadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected @NotNull MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockState getStateForPlacement(@NotNull BlockPlaceContext context) {
        // Facing is the opposite of the nearest look direction, so a block placed while looking
        // north faces south, toward the player.
        return this.defaultBlockState().setValue(FACING, context.getNearestLookingDirection().getOpposite());
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    public static void generateBlockState(@NotNull DataGenContext<Block, GuidedMissilePayloadBlock> context, @NotNull RegistrateBlockstateProvider provider) {
        // The model must already exist at block/<entry name>/block in this mod's namespace;
        // getExistingFile refers to it and does not generate it.
        provider.directionalBlock(
                context.getEntry(),
                provider.models().getExistingFile(provider.modLoc("block/" + context.getName() + "/block"))
        );
    }
}
