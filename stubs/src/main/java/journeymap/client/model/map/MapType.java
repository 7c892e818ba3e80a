// Stand-in for JourneyMap's MapType: which kind of map (day, night, ...) of which dimension.
package journeymap.client.model.map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public record MapType(@NotNull String name, @NotNull ResourceKey<Level> dimension) {
    public static @NotNull MapType day(@NotNull ResourceKey<Level> dimension) {
        return new MapType("day", dimension);
    }

    public @NotNull String toCacheKey() {
        return dimension.location() + "|" + name;
    }
}
