// Stand-in for Registrate's RegistrateItemModelProvider: collects item model builders, each naming its parent model.
package com.tterrag.registrate.providers;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.model.generators.ModelFile;

import org.jetbrains.annotations.NotNull;

public class RegistrateItemModelProvider {
    private final String modId;
    private final Map<String, ModelBuilder> builders = new LinkedHashMap<>();

    public RegistrateItemModelProvider(@NotNull String modId) {
        this.modId = modId;
    }

    public @NotNull ModelBuilder getBuilder(@NotNull String path) {
        return builders.computeIfAbsent(path, ignored -> new ModelBuilder());
    }

    public @NotNull ModelFile getExistingFile(@NotNull ResourceLocation location) {
        // Does not check that the model exists, whereas NeoForge's model provider throws for a
        // file its existing-file helper cannot find.
        return new ModelFile(location);
    }

    public @NotNull ResourceLocation modLoc(@NotNull String path) {
        return ResourceLocation.fromNamespaceAndPath(modId, path);
    }

    /** One item model: only its parent is kept. */
    public static final class ModelBuilder {
        private ModelFile parent;

        public @NotNull ModelBuilder parent(@NotNull ModelFile parent) {
            this.parent = parent;
            return this;
        }

        public ModelFile parent() {
            return parent;
        }
    }
}
