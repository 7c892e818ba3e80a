// Stand-in for JourneyMap's RegionCoord: one 512×512-block region of a dimension in a world's map folder.
package journeymap.client.model.region;

import java.io.File;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public record RegionCoord(@NotNull File worldDir, int regionX, int regionZ, @NotNull ResourceKey<Level> dimension) {
    public static @NotNull RegionCoord fromRegionPos(@NotNull File worldDir, int regionX, int regionZ, @NotNull ResourceKey<Level> dimension) {
        return new RegionCoord(worldDir, regionX, regionZ, dimension);
    }
}
