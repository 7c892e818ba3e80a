// Stand-in for Registrate's RegistrateBlockstateProvider: collects one variant builder per block and resolves model files for a mod.
package com.tterrag.registrate.providers;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.model.generators.BlockModelProvider;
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
}
