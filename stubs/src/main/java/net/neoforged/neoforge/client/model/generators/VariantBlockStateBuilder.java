// Stand-in for NeoForge's VariantBlockStateBuilder: the models chosen for each state of one block.
package net.neoforged.neoforge.client.model.generators;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Keeps each state's models in a map only; unlike NeoForge's builder, builds no blockstate JSON.
 */
public class VariantBlockStateBuilder {
    private final Block owner;
    private final Map<BlockState, ConfiguredModel[]> models = new LinkedHashMap<>();

    public VariantBlockStateBuilder(Block owner) {
        this.owner = owner;
    }

    public VariantBlockStateBuilder forAllStates(Function<BlockState, ConfiguredModel[]> mapper) {
        for (BlockState state : owner.getStateDefinition().getPossibleStates()) {
            models.put(state, mapper.apply(state));
        }
        return this;
    }
}
