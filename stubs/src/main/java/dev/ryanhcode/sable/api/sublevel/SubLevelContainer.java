// Stand-in for Sable's SubLevelContainer: the sub-levels of one level, kept in a map by unique id.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevelContainer {
    static final Map<Level, ServerSubLevelContainer> SERVER_CONTAINERS = new WeakHashMap<>();
    private static final Map<Level, ClientSubLevelContainer> CLIENT_CONTAINERS = new WeakHashMap<>();

    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();

    /**
     * A server level gets its container on first request. Any other level (the client's) gets a
     * ClientSubLevelContainer mirroring the server container of the same dimension, since both
     * sides run in one process; null while that server container does not exist.
     */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends SubLevelContainer> @Nullable T getContainer(Level level) {
        if (level == null || level instanceof ServerLevel) {
            return (T) serverContainer(level);
        }
        ServerSubLevelContainer source = serverContainer(level);
        return source == null ? null : (T) CLIENT_CONTAINERS.computeIfAbsent(level, client -> new ClientSubLevelContainer(client, source));
    }

    /** The server container of the level's dimension, whichever side the level is. */
    public static synchronized @Nullable ServerSubLevelContainer serverContainer(Level level) {
        if (level == null) {
            return null;
        }
        if (level instanceof ServerLevel serverLevel) {
            return SERVER_CONTAINERS.computeIfAbsent(serverLevel, ignored -> new ServerSubLevelContainer(serverLevel));
        }
        for (Map.Entry<Level, ServerSubLevelContainer> entry : SERVER_CONTAINERS.entrySet()) {
            if (entry.getKey().dimension().equals(level.dimension())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return getContainer((Level) level);
    }

    public @Nullable SubLevel getSubLevel(UUID uniqueId) {
        return subLevels.get(uniqueId);
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }
}
