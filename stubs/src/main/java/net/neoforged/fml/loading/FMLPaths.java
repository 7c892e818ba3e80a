// Stand-in for FML's FMLPaths: the game directory, the working directory unless the start sets another.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private static Path gameDir = Path.of("").toAbsolutePath();

    public static void setGameDir(Path directory) {
        gameDir = directory.toAbsolutePath();
    }

    public Path get() {
        return gameDir;
    }
}
