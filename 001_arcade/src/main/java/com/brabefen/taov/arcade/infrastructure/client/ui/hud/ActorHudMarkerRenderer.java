/*
 * Draws a downward triangle marker with a rounded distance label at the GUI position of a world
 * point, given either directly or resolved from a list of body ids. For bodies, the first rendered
 * view gives the top of its model, and pose transforms are used only when no id has a view.
 * Distance is measured from the projection's camera position. A marker is skipped when it lies
 * beyond the optional max distance or when the projection rejects the point.
 */
package com.brabefen.taov.arcade.infrastructure.client.ui.hud;

import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientBodyPoseService;
import com.brabefen.taov.arcade.infrastructure.client.presentation.ClientBodyRenderLookup;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.phys.Vec3;

public final class ActorHudMarkerRenderer {

    /**
     * The distance label is drawn at half size, in both the anchor offset and the scaling below.
     */
    private static final float DISTANCE_LABEL_SCALE = 0.5F;

    public void render(
        GuiGraphics graphics,
        Font font,
        ArcadeHudProjection projection,
        ClientBodyRenderLookup bodyRenderLookup,
        ClientBodyPoseService bodyPoses,
        List<UUID> bodyIds,
        float partialTick,
        Optional<Double> maxDistance,
        int color
    ) {
        if (bodyIds == null || bodyIds.isEmpty()) {
            return;
        }
        // When no id resolves to a position, nothing is drawn; unlike the Vec3 overload, this path
        // calls maxDistance.isPresent() without a null check, so callers must pass a non-null
        // Optional.
        resolvePosition(bodyRenderLookup, bodyPoses, bodyIds, partialTick).ifPresent(position -> {
            double distance = projection.cameraPosition().distanceTo(position);
            if (maxDistance.isPresent() && distance > maxDistance.get()) {
                return;
            }
            projection.project(position).ifPresent(screen -> draw(graphics, font, screen, distance, color));
        });
    }

    /**
     * An id with a render view always beats an id with only a pose, even when the pose id comes
     * first in the list.
     */
    static Optional<Vec3> resolvePosition(
        ClientBodyRenderLookup bodyRenderLookup,
        ClientBodyPoseService bodyPoses,
        List<UUID> bodyIds,
        float partialTick
    ) {
        // Prefer the top of a rendered body's model; fall back to the raw pose position.
        Optional<Vec3> renderPosition = bodyIds.stream()
            .map(bodyId -> bodyRenderLookup.view(bodyId, partialTick))
            .flatMap(Optional::stream)
            .map(view -> view.positionWorld().add(0.0D, view.modelBounds().height(), 0.0D))
            .findFirst();
        // Optional.or runs the pose lookup lazily, only when no id produced a render view.
        return renderPosition.or(() -> bodyIds.stream()
            .map(bodyPoses::transform)
            .flatMap(Optional::stream)
            .findFirst()
            .map(pose -> new Vec3(pose.pose().x(), pose.pose().y(), pose.pose().z())));
    }

    public void render(GuiGraphics graphics, Font font, ArcadeHudProjection projection, Vec3 worldPosition, Optional<Double> maxDistance, int color) {
        if (worldPosition == null) {
            return;
        }
        double distance = projection.cameraPosition().distanceTo(worldPosition);
        if (maxDistance != null && maxDistance.isPresent() && distance > maxDistance.get()) {
            return;
        }
        projection.project(worldPosition).ifPresent(screen -> draw(graphics, font, screen, distance, color));
    }

    private static void draw(GuiGraphics graphics, Font font, ArcadeHudProjection.ScreenPoint screen, double distance, int color) {
        // Marker scale shrinks linearly with distance and is clamped to [0.7, 1.35]: 0 m gives
        // 1.35, 200 m gives 1.35 - 0.25 = 1.1, and anything from 520 m on stays at 0.7.
        float scale = (float) Math.max(0.7D, Math.min(1.35D, 1.35D - distance / 800.0D));
        String marker = "▼";
        int markerWidth = font.width(marker);
        // Math.round returns a long, so 12.6 becomes "13m".
        String distanceLabel = Math.round(distance) + "m";

        graphics.pose().pushPose();
        graphics.pose().translate(screen.ix(), screen.iy(), 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        // Drawing at minus half the width and line height centres the glyph on the projected
        // point, inside the scaled space.
        graphics.drawString(font, marker, -markerWidth / 2, -font.lineHeight / 2, color, false);
        graphics.pose().popPose();

        graphics.pose().pushPose();
        // This translation is in unscaled GUI units, so the marker's half width is multiplied by
        // its scale; the label starts 3 units past the marker's right edge and is vertically
        // centred using its half-size line height.
        graphics.pose().translate(screen.ix() + markerWidth * scale / 2.0F + 3.0F, screen.iy() - font.lineHeight * DISTANCE_LABEL_SCALE / 2.0F, 0.0F);
        graphics.pose().scale(DISTANCE_LABEL_SCALE, DISTANCE_LABEL_SCALE, 1.0F);
        graphics.drawString(font, distanceLabel, 0, 0, color, false);
        graphics.pose().popPose();
    }
}
