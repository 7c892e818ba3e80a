// Stand-in for JourneyMap's client singleton: whether mapping is on, which folder holds the current world's map data, and the mapping of the regions around the player into their day images.
package journeymap.client;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import journeymap.client.io.RegionImageHandler;
import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JourneymapClient {
    private static final JourneymapClient INSTANCE = new JourneymapClient();
    private static final int REGION_SIZE = 512;
    /** The regions within this many blocks of the player are mapped: eight chunks, a render distance. */
    private static final int MAPPED_RADIUS = 128;
    /** Once a second; a region's image is rewritten only when its pixels changed. */
    private static final int MAP_INTERVAL_TICKS = 20;
    private static final int[] BLANK_REGION = new int[REGION_SIZE * REGION_SIZE];

    private volatile boolean enabled;
    private volatile @Nullable File worldDir;
    /** The pixels last written for each region (its coordinate names its world folder). */
    private final Map<RegionCoord, int[]> written = new HashMap<>();
    private int ticks;

    private JourneymapClient() {
    }

    public static JourneymapClient getInstance() {
        return INSTANCE;
    }

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public @Nullable File worldDir() {
        return worldDir;
    }

    /** On joining a world: mapping starts, into that world's map folder. */
    public void joinWorld(@NotNull File worldDir) {
        this.worldDir = worldDir;
        ticks = 0;
        setEnabled(true);
    }

    /**
     * Each client tick; every MAP_INTERVAL_TICKS it maps the regions around the player from the
     * level's top blocks: each pixel is the map colour of the highest block of its column that has
     * one (a block without a map colour doesn't show on maps).
     */
    public void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        File dir = worldDir;
        if (!enabled || dir == null || minecraft.level == null || minecraft.player == null || ticks++ % MAP_INTERVAL_TICKS != 0) {
            return;
        }
        BlockPos centre = minecraft.player.blockPosition();
        int minRegionX = Math.floorDiv(centre.getX() - MAPPED_RADIUS, REGION_SIZE);
        int minRegionZ = Math.floorDiv(centre.getZ() - MAPPED_RADIUS, REGION_SIZE);
        int width = Math.floorDiv(centre.getX() + MAPPED_RADIUS, REGION_SIZE) - minRegionX + 1;
        int depth = Math.floorDiv(centre.getZ() + MAPPED_RADIUS, REGION_SIZE) - minRegionZ + 1;
        int[][] pixels = new int[width * depth][REGION_SIZE * REGION_SIZE];
        int[][] tops = new int[width * depth][REGION_SIZE * REGION_SIZE];
        for (Map.Entry<BlockPos, BlockState> entry : minecraft.level.blocks().entrySet()) {
            BlockPos pos = entry.getKey();
            MapColor colour = entry.getValue().getBlock().properties().mapColor();
            int regionX = Math.floorDiv(pos.getX(), REGION_SIZE) - minRegionX;
            int regionZ = Math.floorDiv(pos.getZ(), REGION_SIZE) - minRegionZ;
            if (colour == MapColor.NONE || regionX < 0 || regionX >= width || regionZ < 0 || regionZ >= depth) {
                continue;
            }
            int region = regionZ * width + regionX;
            int pixel = Math.floorMod(pos.getZ(), REGION_SIZE) * REGION_SIZE + Math.floorMod(pos.getX(), REGION_SIZE);
            if (pixels[region][pixel] == 0 || pos.getY() > tops[region][pixel]) {
                pixels[region][pixel] = 0xFF000000 | colour.col;
                tops[region][pixel] = pos.getY();
            }
        }
        ResourceKey<Level> dimension = minecraft.level.dimension();
        for (int region = 0; region < pixels.length; region++) {
            RegionCoord coord = RegionCoord.fromRegionPos(dir, minRegionX + region % width, minRegionZ + region / width, dimension);
            File file = RegionImageHandler.getRegionImageFile(coord, MapType.day(dimension));
            if (!Arrays.equals(pixels[region], written.getOrDefault(coord, BLANK_REGION))
                    && RegionImageHandler.writeRegionImage(file, REGION_SIZE, pixels[region])) {
                written.put(coord, pixels[region]);
            }
        }
    }
}
