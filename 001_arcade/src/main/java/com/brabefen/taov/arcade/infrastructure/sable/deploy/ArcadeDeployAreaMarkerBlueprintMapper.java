/*
 * Carries a deploy area marker's id, local box and tags through blueprints in one compound under a
 * namespaced key. Save copies the default tag and adds the compound built by writeDeployArea.
 * After load, readDeployArea parses it and the marker's area is replaced wholesale. Both
 * directions normalize values: blank ids become the default id, non-finite coordinates fall back
 * to the unit box, and tags are trimmed with blank ones dropped.
 */
package com.brabefen.taov.arcade.infrastructure.sable.deploy;

import com.brabefen.taov.arcade.content.deploy.ArcadeDeployAreaMarkerBlockEntity;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockSaveContext;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class ArcadeDeployAreaMarkerBlueprintMapper implements SableBlueprintBlockMapper {
    private static final String DEPLOY_AREA = "taov_arcade:deploy_area";
    private static final String AREA_ID = "area_id";
    private static final String TAGS = "tags";
    private static final String MIN_X = "min_x";
    private static final String MIN_Y = "min_y";
    private static final String MIN_Z = "min_z";
    private static final String MAX_X = "max_x";
    private static final String MAX_Y = "max_y";
    private static final String MAX_Z = "max_z";
    private static final String DEFAULT_AREA_ID = "deploy_area";
    /**
     * Unit box from (0, 0, 0) to (1, 1, 1), used whole for a null box and per coordinate for any
     * non-finite value.
     */
    private static final BoxAreaGeometry DEFAULT_BOX = new BoxAreaGeometry(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);

    @Override
    @Nullable
    public CompoundTag save(BlueprintBlockSaveContext context, @Nullable CompoundTag defaultTag) {
        if (defaultTag == null || !(context.blockEntity() instanceof ArcadeDeployAreaMarkerBlockEntity marker)) {
            return defaultTag;
        }
        CompoundTag tag = defaultTag.copy();
        tag.put(DEPLOY_AREA, writeDeployArea(marker.areaId(), marker.localBox(), marker.tags()));
        return tag;
    }

    @Override
    public void afterLoadBlockEntity(BlueprintBlockPlaceContext context, BlockEntity blockEntity, CompoundTag loadedTag) {
        // Markers without the compound keep whatever they loaded.
        if (!(blockEntity instanceof ArcadeDeployAreaMarkerBlockEntity marker) || !loadedTag.contains(DEPLOY_AREA, Tag.TAG_COMPOUND)) {
            return;
        }
        SavedDeployArea area = readDeployArea(loadedTag.getCompound(DEPLOY_AREA));
        marker.replaceDeployAreaFromBlueprint(area.areaId(), area.localBox(), area.tags());
    }

    static CompoundTag writeDeployArea(String areaId, BoxAreaGeometry localBox, Set<ArcadeTag> tags) {
        // Each coordinate falls back on its own: a box whose minX is NaN and whose other
        // coordinates are finite keeps those coordinates and saves minX as 0.0.
        BoxAreaGeometry box = localBox == null ? DEFAULT_BOX : localBox;
        CompoundTag tag = new CompoundTag();
        tag.putString(AREA_ID, sanitizeAreaId(areaId));
        tag.putDouble(MIN_X, finiteOr(box.minX(), DEFAULT_BOX.minX()));
        tag.putDouble(MIN_Y, finiteOr(box.minY(), DEFAULT_BOX.minY()));
        tag.putDouble(MIN_Z, finiteOr(box.minZ(), DEFAULT_BOX.minZ()));
        tag.putDouble(MAX_X, finiteOr(box.maxX(), DEFAULT_BOX.maxX()));
        tag.putDouble(MAX_Y, finiteOr(box.maxY(), DEFAULT_BOX.maxY()));
        tag.putDouble(MAX_Z, finiteOr(box.maxZ(), DEFAULT_BOX.maxZ()));

        ListTag savedTags = new ListTag();
        if (tags != null) {
            // Null tags are skipped, values trimmed, blank ones dropped and the rest sorted, so
            // the same tag set always gives the same list; e.g. {" b", "a"} saves as ["a", "b"].
            // Trimming can make two tags equal, such as " a" and "a": both are written, and
            // reading collapses them.
            tags.stream()
                .filter(Objects::nonNull)
                .map(ArcadeTag::value)
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .sorted()
                .forEach(value -> savedTags.add(StringTag.valueOf(value)));
        }
        tag.put(TAGS, savedTags);
        return tag;
    }

    static SavedDeployArea readDeployArea(CompoundTag tag) {
        LinkedHashSet<ArcadeTag> tags = new LinkedHashSet<>();
        // getList with the string type yields an empty list when the key is missing or holds
        // another type, so such a compound loads with no tags.
        ListTag tagList = tag.getList(TAGS, Tag.TAG_STRING);
        for (Tag element : tagList) {
            String value = element.getAsString().trim();
            if (!value.isEmpty()) {
                tags.add(ArcadeTag.of(value));
            }
        }

        // Missing keys read as CompoundTag defaults. The id reads as an empty string, which
        // becomes "deploy_area". Each coordinate reads as 0.0, which is finite and kept, so a
        // compound without max_x loads with maxX 0.0, not 1.0.
        return new SavedDeployArea(
            sanitizeAreaId(tag.getString(AREA_ID)),
            new BoxAreaGeometry(
                finiteOr(tag.getDouble(MIN_X), DEFAULT_BOX.minX()),
                finiteOr(tag.getDouble(MIN_Y), DEFAULT_BOX.minY()),
                finiteOr(tag.getDouble(MIN_Z), DEFAULT_BOX.minZ()),
                finiteOr(tag.getDouble(MAX_X), DEFAULT_BOX.maxX()),
                finiteOr(tag.getDouble(MAX_Y), DEFAULT_BOX.maxY()),
                finiteOr(tag.getDouble(MAX_Z), DEFAULT_BOX.maxZ())
            ),
            Set.copyOf(tags)
        );
    }

    static String deployAreaTagKey() {
        return DEPLOY_AREA;
    }

    record SavedDeployArea(String areaId, BoxAreaGeometry localBox, Set<ArcadeTag> tags) {
        /**
         * The compact constructor normalizes again, so records built directly also get a sanitized
         * id, a non-null box and an unmodifiable tag set.
         */
        SavedDeployArea {
            areaId = sanitizeAreaId(areaId);
            localBox = localBox == null ? DEFAULT_BOX : localBox;
            tags = tags == null ? Set.of() : Set.copyOf(tags);
        }
    }

    private static String sanitizeAreaId(String value) {
        // Example: null, "" and "   " give "deploy_area"; "  arena " gives "arena".
        String checked = value == null ? DEFAULT_AREA_ID : value.trim();
        return checked.isEmpty() ? DEFAULT_AREA_ID : checked;
    }

    private static double finiteOr(double value, double fallback) {
        // Only NaN and the infinities are replaced; any finite value, however large, is kept.
        return Double.isFinite(value) ? value : fallback;
    }
}
