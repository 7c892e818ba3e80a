/*
 * Rebuilds the mount-preview sidecar inside a serialized blueprint. It reads the blueprint NBT,
 * removes any earlier generated preview, and, when mount sources are recorded, renders a top-down
 * capture and encodes it as PNG. It then projects each mount's position into that image. The
 * projection needs the matching live client sub-levels, so it only succeeds while the captured
 * structure is loaded in the current client level. Every return path writes the NBT without the
 * old preview, so no returned blueprint keeps a stale one.
 */
package com.brabefen.taov.arcade.infrastructure.client;

import com.brabefen.taov.arcade.infrastructure.sable.ArcadeBlueprintPreviewCodec;
import com.brabefen.taov.arcade.infrastructure.sable.mount.ArcadeMountPreviewSidecar;
import com.brabefen.taov.arcade.runtime.identity.MountId;

import dev.rew1nd.sableschematicapi.api.client.preview.SablePreviewView;
import dev.rew1nd.sableschematicapi.blueprint.SableBlueprint;
import dev.rew1nd.sableschematicapi.blueprint.preview.SableBlueprintPreviewNbt;
import dev.rew1nd.sableschematicapi.tool.client.preview.live.BlueprintToolLivePreviewRenderer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;

import org.joml.Vector3d;

public final class ArcadeMountPreviewPostProcessor {
    private ArcadeMountPreviewPostProcessor() {
    }

    /**
     * Returns the same array only when there are no mount sources and no old preview to remove.
     * Every other path returns a freshly written NBT payload.
     */
    public static byte[] appendMountPreview(byte[] blueprintData) throws IOException {
        var root = SableBlueprintPreviewNbt.read(blueprintData);
        var globalExtraData = root.getCompound("global_extra_data");
        var sources = ArcadeMountPreviewSidecar.readSources(globalExtraData);
        // Checked before removal so the no-sources path knows whether the bytes changed and must
        // be rewritten.
        var hadGeneratedPreview = globalExtraData.contains(ArcadeMountPreviewSidecar.PREVIEW_ID.toString());
        ArcadeMountPreviewSidecar.removePreview(globalExtraData);
        // Puts the edited compound back into root, so every write below serializes the blueprint
        // without the old preview.
        root.put("global_extra_data", globalExtraData);
        if (sources.isEmpty()) {
            return hadGeneratedPreview ? SableBlueprintPreviewNbt.write(root) : blueprintData;
        }

        // Any failure below yields the blueprint without a mount preview.
        var blueprint = SableBlueprint.load(root);
        // The capture is square: its single resolution serves as both PNG width and height below.
        // It also names the basis sub-level whose pose defines the image frame.
        var capture = BlueprintToolLivePreviewRenderer.capture(blueprint, SablePreviewView.TOP_Y, 512);
        if (capture == null) {
            return SableBlueprintPreviewNbt.write(root);
        }
        var image = ArcadeBlueprintPreviewCodec.encodePng(capture.resolution(), capture.resolution(), capture.pixels()).orElse(null);
        if (image == null) {
            return SableBlueprintPreviewNbt.write(root);
        }

        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return SableBlueprintPreviewNbt.write(root);
        }
        var container = SubLevelContainer.getContainer(minecraft.level);
        if (container == null) {
            return SableBlueprintPreviewNbt.write(root);
        }
        // Maps each blueprint sub-level id to its live client sub-level, found by the recorded
        // source UUID. One missing or removed sub-level abandons the preview, because its mounts
        // could not be posed.
        var levelsById = new HashMap<Integer, ClientSubLevel>();
        for (var data : blueprint.subLevels()) {
            var subLevel = container.getSubLevel(data.sourceUuid());
            if (!(subLevel instanceof ClientSubLevel clientSubLevel) || clientSubLevel.isRemoved()) {
                return SableBlueprintPreviewNbt.write(root);
            }
            levelsById.put(data.id(), clientSubLevel);
        }
        var basis = levelsById.get(capture.basisSubLevelId());
        if (basis == null) {
            return SableBlueprintPreviewNbt.write(root);
        }

        // Insertion-ordered so the sidecar keeps mounts in source order. A mount id seen twice
        // abandons the whole preview rather than picking one pixel.
        var mountPixels = new LinkedHashMap<MountId, ArcadeMountPreviewSidecar.Pixel>();
        for (var source : sources) {
            var level = levelsById.get(source.subLevelId());
            if (level == null) {
                return SableBlueprintPreviewNbt.write(root);
            }
            var bounds = level.getPlot().getBoundingBox();
            if (bounds == null) {
                return SableBlueprintPreviewNbt.write(root);
            }
            // Source offsets are relative to the plot's minimum corner. For example, min (100, 64,
            // 200) plus local (2.5, 1, 0.5) gives (102.5, 65, 200.5).
            var point = new Vector3d(
                    bounds.minX() + source.localX(),
                    bounds.minY() + source.localY(),
                    bounds.minZ() + source.localZ()
            );
            // Carries the point from its own sub-level into world space, then into the basis
            // sub-level's frame, which is the frame the capture's projection works in.
            level.renderPose().transformPosition(point);
            basis.renderPose().transformPositionInverse(point);
            var pixel = capture.projectionFrame().project(point);
            if (mountPixels.putIfAbsent(source.mountId(), new ArcadeMountPreviewSidecar.Pixel(pixel.x(), pixel.y())) != null) {
                return SableBlueprintPreviewNbt.write(root);
            }
        }

        ArcadeMountPreviewSidecar.writePreview(globalExtraData, new ArcadeMountPreviewSidecar.Preview(image, mountPixels));
        root.put("global_extra_data", globalExtraData);
        return SableBlueprintPreviewNbt.write(root);
    }
}
