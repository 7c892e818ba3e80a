// Stand-in for Minecraft's DataGenerator: a data run writing one pack under an output folder.
package net.minecraft.data;

import java.nio.file.Path;

public class DataGenerator {
    private final PackOutput packOutput;

    public DataGenerator(Path outputFolder) {
        this.packOutput = new PackOutput(outputFolder);
    }

    public PackOutput getPackOutput() {
        return packOutput;
    }
}
