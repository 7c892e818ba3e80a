// Stand-in for Registrate's RegistrateBlockstateProvider: collects one variant builder per block and resolves model files for a mod.
package com.tterrag.registrate.providers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.client.model.generators.BlockModelProvider;
import net.neoforged.neoforge.client.model.generators.ConfiguredModel;
import net.neoforged.neoforge.client.model.generators.ModelFile;
import net.neoforged.neoforge.client.model.generators.VariantBlockStateBuilder;

import org.jetbrains.annotations.NotNull;

public class RegistrateBlockstateProvider {
    private final String modId;
    private final BlockModelProvider models;
    private final Map<Block, VariantBlockStateBuilder> variantBuilders = new LinkedHashMap<>();

    public RegistrateBlockstateProvider(@NotNull String modId, @NotNull BlockModelProvider models) {
        this.modId = modId;
        this.models = models;
    }

    public @NotNull VariantBlockStateBuilder getVariantBuilder(@NotNull Block block) {
        return variantBuilders.computeIfAbsent(block, VariantBlockStateBuilder::new);
    }

    public @NotNull BlockModelProvider models() {
        return models;
    }

    public @NotNull ResourceLocation modLoc(@NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath(modId, path);
    }

    public void simpleBlock(@NotNull Block block, @NotNull ModelFile model) {
        // Sets the model on every state one by one, whereas NeoForge's simpleBlock sets a single
        // partial state with no properties, which covers all states.
        rotated(block, state -> ConfiguredModel.builder().modelFile(model).build());
    }

    /** One model turned to each FACING: down is x 180, sideways x 90, y follows the facing. */
    public void directionalBlock(@NotNull Block block, @NotNull ModelFile model) {
        rotated(block, state -> {
            Direction dir = state.getValue(BlockStateProperties.FACING);
            return ConfiguredModel.builder().modelFile(model)
                    .rotationX(dir == Direction.DOWN ? 180 : dir.getAxis().isHorizontal() ? 90 : 0)
                    .rotationY(dir.getAxis().isVertical() ? 0 : ((int) dir.toYRot() + 180) % 360)
                    .build();
        });
    }

    /** One model turned about y to each HORIZONTAL_FACING. */
    public void horizontalBlock(@NotNull Block block, @NotNull ModelFile model) {
        rotated(block, state -> ConfiguredModel.builder().modelFile(model)
                .rotationY(((int) state.getValue(BlockStateProperties.HORIZONTAL_FACING).toYRot() + 180) % 360)
                .build());
    }

    private void rotated(Block block, Function<BlockState, ConfiguredModel[]> mapper) {
        getVariantBuilder(block).forAllStates(mapper);
    }
}
