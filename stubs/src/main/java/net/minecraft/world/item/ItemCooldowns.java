// Stand-in for Minecraft's ItemCooldowns: per-item use cooldowns counted in the owner's ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, Integer> endTick = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) {
        return endTick.getOrDefault(item, 0) > tickCount;
    }

    public void addCooldown(Item item, int ticks) {
        endTick.put(item, tickCount + ticks);
    }

    public void tick() {
        tickCount++;
        endTick.values().removeIf(end -> end <= tickCount);
    }
}
