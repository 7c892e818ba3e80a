/*
 * Extends a six-way facing block with a second orientation bit and a flip bit, for 24 states in
 * all. Placement picks the facing from the player's view. Structure rotation keeps the second bit
 * lined up with world axes. Wrenching the front face steps through the four bit combinations. The
 * nested generator turns the same three properties into one blockstate variant per state, choosing
 * a horizontal or vertical model plus X and Y rotations.
 */
package com.brabefen.taov.core.foundation.block;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.tterrag.registrate.providers.DataGenContext;
import com.tterrag.registrate.providers.RegistrateBlockstateProvider;
import com.tterrag.registrate.util.nullness.NonNullBiConsumer;

import java.util.function.BiFunction;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;

import org.jetbrains.annotations.NotNull;

public abstract class FullRotationBlock extends DirectionalBlock implements IWrenchable {
    /**
     * Second orientation bit; together with FACING it picks the model and the Y rotation in
     * directionalAxisBlock.
     */
    public static final BooleanProperty AXIS_ALONG_FIRST_COORDINATE = BooleanProperty.create("axis_along_first_coordinate");
    public static final BooleanProperty FLIPPED = BooleanProperty.create("flipped");

    protected FullRotationBlock(@NotNull BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.SOUTH)
                .setValue(AXIS_ALONG_FIRST_COORDINATE, false)
                .setValue(FLIPPED, false));
    }

    @Override
    protected void createBlockStateDefinition(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, AXIS_ALONG_FIRST_COORDINATE, FLIPPED);
    }

    @Override
    public BlockState getStateForPlacement(@NotNull BlockPlaceContext context) {
        return defaultBlockState()
                .setValue(FACING, getFacingForPlacement(context))
                .setValue(AXIS_ALONG_FIRST_COORDINATE, false)
                .setValue(FLIPPED, false);
    }

    @NotNull
    protected Direction getFacingForPlacement(@NotNull BlockPlaceContext context) {
        // The opposite of the nearest looking direction makes the front face the placing player;
        // for example, looking down gives UP.
        Direction facing = context.getNearestLookingDirection().getOpposite();
        // Sneaking reverses this so the front faces away; with no player the facing-toward result
        // is kept.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            facing = facing.getOpposite();
        }

        return facing;
    }

    @Override
    @NotNull
    public BlockState rotate(@NotNull BlockState state, @NotNull Rotation rotation) {
        // Ordinals 1 and 3 are the quarter turns, which swap X and Z, so the bit is toggled to
        // keep the model on the same world axis. For example, EAST with the bit set picks the
        // vertical model, and a clockwise quarter turn gives SOUTH with the bit clear, which is
        // still vertical.
        if (rotation.ordinal() % 2 == 1) {
            state = state.cycle(AXIS_ALONG_FIRST_COORDINATE);
        }

        return super.rotate(state, rotation);
    }

    @Override
    @NotNull
    public InteractionResult onWrenched(@NotNull BlockState state, @NotNull UseOnContext context) {
        // Clicks on any face other than the front fall back to Create's default wrench handling.
        if (context.getClickedFace() != state.getValue(FACING)) {
            return IWrenchable.super.onWrenched(state, context);
        }

        // The client only reports success; the server makes the change, and the UPDATE_ALL block
        // update carries it to clients.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }

        // Clearing FLIPPED also toggles the axis bit, so starting from (false, false), repeated
        // wrenching goes to (false, true), then (true, false), then (true, true), and back,
        // covering all four combinations.
        if (state.getValue(FLIPPED)) {
            state = state.cycle(AXIS_ALONG_FIRST_COORDINATE);
        }

        context.getLevel().setBlock(context.getClickedPos(), state.cycle(FLIPPED), Block.UPDATE_ALL);
        return InteractionResult.SUCCESS;
    }

    public static final class DataGenerator {
        private DataGenerator() {
        }

        public static <T extends FullRotationBlock> @NotNull NonNullBiConsumer<DataGenContext<Block, T>, RegistrateBlockstateProvider> generate() {
            return generate(DataGenerator::defaultModelFunc);
        }

        public static <T extends FullRotationBlock> @NotNull NonNullBiConsumer<DataGenContext<Block, T>, RegistrateBlockstateProvider> generate(
                @NotNull BiFunction<DataGenContext<Block, T>, RegistrateBlockstateProvider, BiFunction<BlockState, Boolean, ModelFile>> modelFuncFactory
        ) {
            // The factory is applied once each time the callback runs, and the function it returns
            // is then called for every state.
            return (context, provider) -> directionalAxisBlock(
                    context,
                    provider,
                    modelFuncFactory.apply(context, provider)
            );
        }

        public static <T extends FullRotationBlock> void directionalAxisBlock(
                @NotNull DataGenContext<Block, T> context,
                @NotNull RegistrateBlockstateProvider provider,
                @NotNull BiFunction<BlockState, Boolean, ModelFile> modelFunc
        ) {
            provider.getVariantBuilder(context.getEntry()).forAllStates(state -> {
                boolean alongFirst = state.getValue(FullRotationBlock.AXIS_ALONG_FIRST_COORDINATE);
                Direction dir = state.getValue(FACING);
                // This is true only for a horizontal facing whose is-X test matches the bit: EAST
                // or WEST with the bit set, or NORTH or SOUTH with it clear. UP and DOWN always
                // get false.
                boolean vertical = dir.getAxis().isHorizontal() && (dir.getAxis() == Direction.Axis.X) == alongFirst;

                // Vertical facings tilt the model about X: UP by 90 and DOWN by 270.
                int xRot = dir == Direction.DOWN ? 270 : (dir == Direction.UP ? 90 : 0);
                // Vertical facings spin by 0 or 90 depending on the bit, and horizontal ones use
                // the facing's Y angle, such as SOUTH 0, WEST 90, NORTH 180 and EAST 270.
                int yRot = dir.getAxis().isVertical() ? (alongFirst ? 0 : 90) : (int) dir.toYRot();

                return ConfiguredModel.builder()
                        .modelFile(modelFunc.apply(state, vertical))
                        .rotationX(xRot)
                        .rotationY(yRot)
                        .build();
            });
        }

        private static <T extends FullRotationBlock> BiFunction<BlockState, Boolean, ModelFile> defaultModelFunc(
                @NotNull DataGenContext<Block, T> context,
                @NotNull RegistrateBlockstateProvider provider
        ) {
            // Resolves block/<name>/ plus horizontal or vertical and an optional _flipped suffix,
            // such as vertical_flipped for a flipped vertical state; getExistingFile expects that
            // model to already exist.
            return (state, vertical) -> {
                boolean flipped = state.getValue(FullRotationBlock.FLIPPED);
                String orientation = vertical ? "vertical" : "horizontal";
                String flippedSuffix = flipped ? "_flipped" : "";
                return provider.models().getExistingFile(
                        provider.modLoc("block/" + context.getName() + "/" + orientation + flippedSuffix)
                );
            };
        }
    }
}
