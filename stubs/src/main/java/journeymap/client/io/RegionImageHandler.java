// Stand-in for JourneyMap's RegionImageHandler: finds, writes, recovers and reads the PNG of one map region.
package journeymap.client.io;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import journeymap.client.model.map.MapType;
import journeymap.client.model.region.RegionCoord;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RegionImageHandler {
    /** A region image is first written under this suffix, then moved over the real file. */
    private static final String TEMP_SUFFIX = ".new";

    private RegionImageHandler() {
    }

    /** Layout: world folder / dimension ("minecraft~overworld") / map type / "x,z.png". */
    public static @NotNull File getRegionImageFile(@NotNull RegionCoord coord, @NotNull MapType mapType) {
        File dimensionDir = new File(coord.worldDir(), coord.dimension().location().toString().replace(':', '~'));
        return new File(new File(dimensionDir, mapType.name()), coord.regionX() + "," + coord.regionZ() + ".png");
    }

    /**
     * Writes the size × size pixels (ARGB, row by row; alpha 0 where nothing is mapped) as the
     * region's PNG, under the temp name first and then moved over the file. False when it could
     * not be written.
     */
    public static boolean writeRegionImage(@NotNull File file, int size, int @NotNull [] argb) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, size, size, argb, 0, size);
        Path target = file.toPath();
        Path temp = target.resolveSibling(target.getFileName() + TEMP_SUFFIX);
        try {
            Files.createDirectories(target.getParent());
            ImageIO.write(image, "png", temp.toFile());
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A temp image left by an interrupted save replaces the region file if it can be read. */
    public static void recoverTempImageIfValid(@NotNull Path imageFile) {
        Path temp = imageFile.resolveSibling(imageFile.getFileName() + TEMP_SUFFIX);
        if (!Files.isRegularFile(temp) || readRegionImage(temp.toFile()) == null) {
            return;
        }
        try {
            Files.move(temp, imageFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            // Left in place for the next attempt.
        }
    }

    /** Null when the file is missing or not an image. Pixels are stored ABGR, like NativeImage. */
    public static @Nullable NativeImage readRegionImage(@NotNull File file) {
        BufferedImage source;
        try {
            source = ImageIO.read(file);
        } catch (IOException e) {
            return null;
        }
        if (source == null) {
            return null;
        }
        NativeImage image = new NativeImage(source.getWidth(), source.getHeight());
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int argb = source.getRGB(x, y);
                int abgr = (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
                image.setPixelRGBA(x, y, abgr);
            }
        }
        return image;
    }
}
