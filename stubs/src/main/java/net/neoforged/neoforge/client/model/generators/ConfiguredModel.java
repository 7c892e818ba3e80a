// Stand-in for NeoForge's ConfiguredModel: a model file with the x/y rotation a blockstate variant uses.
package net.neoforged.neoforge.client.model.generators;

/**
 * NeoForge's ConfiguredModel rejects a null model or a rotation that is not a multiple of 90;
 * nothing here checks either, so an unset model stays null.
 */
public record ConfiguredModel(ModelFile model, int rotationX, int rotationY) {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ModelFile model;
        private int rotationX;
        private int rotationY;

        public Builder modelFile(ModelFile model) {
            this.model = model;
            return this;
        }

        public Builder rotationX(int rotationX) {
            this.rotationX = rotationX;
            return this;
        }

        public Builder rotationY(int rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public ConfiguredModel[] build() {
            return new ConfiguredModel[] {new ConfiguredModel(model, rotationX, rotationY)};
        }
    }
}
