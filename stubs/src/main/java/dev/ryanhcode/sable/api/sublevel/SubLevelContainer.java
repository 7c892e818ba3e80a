// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, kept in a map by unique id.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    static final Map<Level, ServerSubLevelContainer> SERVER_CONTAINERS = new WeakHashMap<>();

    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    /**
     * A server level gets its container on first request. Any other level (the client mirror)
     * sees the server container of the same dimension, since both sides run in one process.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends SubLevelContainer> @Nullable T getContainer(Level level) {
        if (level == null) {
            return null;
        }
        if (level instanceof ServerLevel serverLevel) {
            return (T) SERVER_CONTAINERS.computeIfAbsent(serverLevel, ignored -> new ServerSubLevelContainer(serverLevel));
        }
        for (Map.Entry<Level, ServerSubLevelContainer> entry : SERVER_CONTAINERS.entrySet()) {
            if (entry.getKey().dimension().equals(level.dimension())) {
                return (T) entry.getValue();
            }
        }
        return null;
    }

    public @Nullable SubLevel getSubLevel(UUID uniqueId) {
        return subLevels.get(uniqueId);
    }
}
