// Stand-in for Minecraft's LevelChunkTicks: one chunk's scheduled block or fluid ticks, saved with the chunk.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public class LevelChunkTicks<T> {
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();
    /** Loaded ticks keep their delay until unpack gives them a game time. */
    private final List<Saved<T>> pending = new ArrayList<>();
    private long nextSubTickOrder;

    public LevelChunkTicks() {
    }

    /** Reads {i:id, x, y, z, t:delay} entries; unknown ids are skipped. */
    public static <T> LevelChunkTicks<T> load(ListTag list, Function<String, Optional<T>> idLookup, ChunkPos chunk) {
        LevelChunkTicks<T> loaded = new LevelChunkTicks<>();
        for (Tag element : list) {
            if (element instanceof CompoundTag tag) {
                idLookup.apply(tag.getString("i")).ifPresent(type -> loaded.pending.add(new Saved<>(type,
                        new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")), tag.getInt("t"))));
            }
        }
        return loaded;
    }

    public void unpack(long gameTime) {
        pending.forEach(saved -> schedule(new ScheduledTick<>(saved.type(), saved.pos(), gameTime + saved.delay(), nextSubTickOrder++)));
        pending.clear();
    }

    /**
     * Every tick is added, even one equal to a tick already scheduled at that position;
     * Minecraft's LevelChunkTicks skips such a duplicate.
     */
    public void schedule(ScheduledTick<T> tick) {
        ticks.add(tick);
    }

    public void removeIf(Predicate<ScheduledTick<T>> predicate) {
        ticks.removeIf(predicate);
    }

    public Stream<ScheduledTick<T>> getAll() {
        return ticks.stream();
    }

    public int count() {
        return ticks.size() + pending.size();
    }

    public ListTag save(long gameTime, Function<T, String> idGetter) {
        ListTag list = new ListTag();
        ticks.forEach(tick -> list.add(entry(idGetter.apply(tick.type()), tick.pos(), tick.triggerTick() - gameTime)));
        pending.forEach(saved -> list.add(entry(idGetter.apply(saved.type()), saved.pos(), saved.delay())));
        return list;
    }

    /**
     * Entries carry no "p" priority, and load reads none, where Minecraft's saved ticks keep one.
     */
    private static CompoundTag entry(String id, BlockPos pos, long delay) {
        CompoundTag tag = new CompoundTag();
        tag.putString("i", id);
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        tag.putInt("t", (int) delay);
        return tag;
    }

    private record Saved<T>(T type, BlockPos pos, long delay) {
    }
}
