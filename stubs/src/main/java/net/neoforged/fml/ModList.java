// Stand-in for FML's ModList: which mod ids are loaded (a settable set) and, optionally, their files' roots.
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.neoforged.neoforgespi.language.IModFileInfo;

import org.jetbrains.annotations.Nullable;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Set<String> loaded = new LinkedHashSet<>();
    private final Map<String, Path> fileRoots = new HashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the start for each mod it loads (and for any other mod id to report as present). */
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) {
            loaded.add(modId);
        } else {
            loaded.remove(modId);
        }
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Gives a mod a file whose resources resolve under root; without one getModFileById answers null. */
    public void setModFileRoot(String modId, Path root) {
        fileRoots.put(modId, root);
    }

    public @Nullable IModFileInfo getModFileById(String modId) {
        Path root = fileRoots.get(modId);
        return root == null ? null : () -> parts -> root.resolve(String.join("/", parts));
    }
}
