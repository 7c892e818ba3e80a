// Stand-in for Minecraft's MinecraftServer: one overworld, a player list and the command dispatcher, ticked by the caller.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

import org.jetbrains.annotations.Nullable;

/**
 * Start: {@code new MinecraftServer(gameDir)}, {@code addPlayer(name)}, then {@code tickServer()}
 * per tick. The thread that constructs the server is the server thread.
 */
public class MinecraftServer {
    /** Minecraft's default: every five minutes. */
    private static final int AUTOSAVE_INTERVAL = 6000;
    private final Path serverDirectory;
    private final Thread serverThread = Thread.currentThread();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(Path gameDirectory) {
        Bootstrap.bootStrap();
        this.serverDirectory = gameDirectory;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /** Creates a player standing at (0.5, 0, 0.5) in the overworld and joins it. */
    public ServerPlayer addPlayer(String name) {
        ServerPlayer player = new ServerPlayer(this, overworld(), name);
        player.setPos(0.5D, 0.0D, 0.5D);
        playerList.placeNewPlayer(player);
        return player;
    }

    /** One server tick: the tick count advances and every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        for (Runnable task = pendingTasks.poll(); task != null; task = pendingTasks.poll()) {
            task.run();
        }
        tickCount++;
        getAllLevels().forEach(level -> level.tick(hasTimeLeft));
        if (tickCount % AUTOSAVE_INTERVAL == 0) {
            saveAllChunks(false);
        }
    }

    /** Each level saves; an autosave doesn't flush, a shutdown does. */
    public void saveAllChunks(boolean flush) {
        getAllLevels().forEach(level -> level.save(null, flush, false));
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The world's save folder is "world" under the game directory. */
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    /** Runs the task now on the server thread, or queues it for the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            pendingTasks.add(task);
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public @Nullable ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    /** The console: permission level 4, no entity, at the origin of the overworld. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld(), net.minecraft.world.phys.Vec3.ZERO, null, 4, "Server");
    }
}
