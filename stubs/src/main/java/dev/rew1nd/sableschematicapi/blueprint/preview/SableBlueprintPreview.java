// Stand-in for the Sable schematic API's stored blueprint preview: square ARGB images per view.
package dev.rew1nd.sableschematicapi.blueprint.preview;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public record SableBlueprintPreview(int resolution, Map<View, int[]> images) {
    public enum View { ISO_XP_ZP }

    /** The view's pixels, row by row; fully transparent when the blueprint holds no image for it. */
    public int[] pixels(View view) {
        int[] image = images.get(view);
        return image != null ? image.clone() : new int[resolution * resolution];
    }

    /** {resolution:int, <VIEW>:int[]} */
    public static SableBlueprintPreview read(CompoundTag tag) {
        Map<View, int[]> images = new EnumMap<>(View.class);
        int resolution = tag.getInt("resolution");
        for (View view : View.values()) {
            int[] pixels = tag.getIntArray(view.name());
            if (pixels.length == resolution * resolution && pixels.length > 0) images.put(view, pixels);
        }
        return new SableBlueprintPreview(resolution, images);
    }

    public CompoundTag write() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("resolution", resolution);
        images.forEach((view, pixels) -> tag.putIntArray(view.name(), pixels));
        return tag;
    }
}
