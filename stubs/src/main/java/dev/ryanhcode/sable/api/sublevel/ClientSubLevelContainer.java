// Stand-in for Sable's client sub-level container: mirrors the integrated server's container of the same dimension as ClientSubLevels.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** A mirror shares its server sub-level's pose and plot, and is removed when that one is gone. */
public class ClientSubLevelContainer extends SubLevelContainer {
    private final Level level;
    private final ServerSubLevelContainer source;
    private final Map<UUID, ClientSubLevel> mirrors = new HashMap<>();

    public ClientSubLevelContainer(Level level, ServerSubLevelContainer source) {
        this.level = level;
        this.source = source;
    }

    @Override
    public synchronized @Nullable ClientSubLevel getSubLevel(UUID uniqueId) {
        SubLevel server = source.getSubLevel(uniqueId);
        if (server == null || server.isRemoved()) {
            ClientSubLevel gone = mirrors.remove(uniqueId);
            if (gone != null) {
                gone.markRemoved();
            }
            return null;
        }
        return mirrors.computeIfAbsent(uniqueId, id -> new ClientSubLevel(level, id, server.logicalPose(), server.getPlot()));
    }

    @Override
    public List<ClientSubLevel> getAllSubLevels() {
        return source.getAllSubLevels().stream().map(ServerSubLevel::getUniqueId).map(this::getSubLevel).toList();
    }
}
