/*
 * Draws the block entity's text as a camera-facing label. resolveLines turns the stored string
 * into display lines, render sizes a padded box around them and lays the lines out top to bottom,
 * and localCameraRotation turns the label toward the camera, undoing the rotation of a physics
 * body the block may sit on. The background quad and the glyphs share one pose matrix, so they
 * move together. Culling is turned off so the label, which can sit far from its block, stays
 * drawn.
 */
package com.brabefen.taov.arcade.content.floatingtext;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4dc;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class FloatingTextBlockEntityRenderer implements BlockEntityRenderer<FloatingTextBlockEntity> {
    /**
     * One font unit is 0.025 blocks, so a 9-unit line is 0.225 blocks tall.
     */
    private static final float TEXT_SCALE = 0.025F;
    /**
     * ARGB with alpha 0x7F gives about half-transparent black behind the text.
     */
    private static final int BACKGROUND_COLOR = 0x7F000000;

    private final Font font;

    public FloatingTextBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(
            FloatingTextBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        // Empty text gives no lines, and then nothing is drawn, not even the background.
        List<FormattedCharSequence> lines = resolveLines(blockEntity);
        if (lines.isEmpty()) {
            return;
        }

        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        float lineHeight = 9.0F + (float) blockEntity.lineSpacing();
        // The last line adds only the 9-unit glyph height, not spacing. For example, 3 lines with
        // spacing 1.0 give lineHeight 10 and textHeight 9 + 10*2 = 29, and with vertical padding
        // 1.0 the box spans y -15.5 to 15.5.
        float textHeight = 9.0F + lineHeight * (lines.size() - 1);
        float paddingX = (float) blockEntity.horizontalPadding();
        float paddingY = (float) blockEntity.verticalPadding();
        // The box is centered on the anchor; for example, a widest line of 100 units with
        // horizontal padding 2.0 spans x -52 to 52.
        float minX = -width / 2.0F - paddingX;
        float maxX = width / 2.0F + paddingX;
        float minY = -textHeight / 2.0F - paddingY;
        float maxY = textHeight / 2.0F + paddingY;

        poseStack.pushPose();
        // The anchor is the block center plus the stored offset, in blocks.
        poseStack.translate(
                0.5D + blockEntity.offsetX(),
                0.5D + blockEntity.offsetY(),
                0.5D + blockEntity.offsetZ()
        );
        poseStack.mulPose(localCameraRotation(blockEntity, partialTick));
        // After facing the camera, the 180° turn and the negative scale flip the axes, so font
        // coordinates, which grow rightward and downward, read correctly toward the viewer at
        // TEXT_SCALE.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(-TEXT_SCALE, -TEXT_SCALE, -TEXT_SCALE);
        Matrix4f matrix = poseStack.last().pose();

        drawBackground(bufferSource, matrix, packedLight, minX, minY, maxX, maxY);
        // Lines start at the top of the text block and step down by lineHeight.
        float y = -textHeight / 2.0F;
        for (FormattedCharSequence line : lines) {
            // Left alignment starts every line at the left edge of the widest one; otherwise each
            // line is centered on its own width.
            float x = blockEntity.leftAligned() ? -width / 2.0F : -font.width(line) / 2.0F;
            // The text is opaque white with no shadow and no built-in background (0), since
            // drawBackground already drew one. POLYGON_OFFSET keeps the glyphs from z-fighting
            // with the quad at the same depth.
            font.drawInBatch(
                    line,
                    x,
                    y,
                    0xFFFFFFFF,
                    false,
                    matrix,
                    bufferSource,
                    Font.DisplayMode.POLYGON_OFFSET,
                    0,
                    packedLight
            );
            y += lineHeight;
        }
        poseStack.popPose();
    }

    /**
     * Offsets let the label sit up to 128 blocks from its block, so block-sized bounds would cull
     * it while it is in view; infinite bounds and off-screen rendering avoid that, with 256 as the
     * view distance.
     */
    @Override
    public int getViewDistance() {
        return 256;
    }

    @Override
    public boolean shouldRenderOffScreen(FloatingTextBlockEntity blockEntity) {
        return true;
    }

    @Override
    public AABB getRenderBoundingBox(FloatingTextBlockEntity blockEntity) {
        return AABB.INFINITE;
    }

    private List<FormattedCharSequence> resolveLines(FloatingTextBlockEntity blockEntity) {
        String source = blockEntity.text();
        if (source == null || source.isEmpty()) {
            return List.of();
        }
        // JSON parsing needs the level's registry access, so without a level the text is always
        // taken as plain lines.
        if (blockEntity.getLevel() != null) {
            try {
                Component parsed = Component.Serializer.fromJson(source, blockEntity.getLevel().registryAccess());
                if (parsed != null) {
                    // Integer.MAX_VALUE as the width means no wrapping: only breaks inside the
                    // component split it into lines.
                    return font.split(parsed, Integer.MAX_VALUE);
                }
            } catch (RuntimeException ignored) {
                // Not a JSON component; fall back to plain lines below.
            }
        }

        List<FormattedCharSequence> lines = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so "a\n" yields two lines, and the empty second
        // line still counts toward the height.
        for (String line : source.split("\\n", -1)) {
            lines.add(Component.literal(line).getVisualOrderText());
        }
        return lines;
    }

    private static Quaternionf localCameraRotation(FloatingTextBlockEntity blockEntity, float partialTick) {
        // Copied so the adjustment below never changes the camera's own quaternion.
        Quaternionf rotation = new Quaternionf(Minecraft.getInstance().gameRenderer.getMainCamera().rotation());
        if (Minecraft.getInstance().level == null) {
            return rotation;
        }
        // When the block sits on a physics body whose render data is available, the camera
        // rotation is expressed in that body's frame; otherwise the plain camera rotation is
        // returned.
        SynaxisClientPhysics.readRender(Minecraft.getInstance().level, blockEntity.getBlockPos(), partialTick)
                .filter(PhysicsRenderView::available)
                .map(PhysicsRenderView::bodyToWorld)
                .ifPresent(bodyToWorld -> applyInverseBodyRotation(bodyToWorld, rotation));
        return rotation;
    }

    private static void applyInverseBodyRotation(Matrix4dc bodyToWorld, Quaternionf rotation) {
        // The matrix may carry scale, so the unnormalized rotation is normalized, and its
        // conjugate is then its inverse. conjugate() changes bodyRotation in place, and mul stores
        // inverse(body) * camera in it before that result is copied into rotation.
        Quaternionf bodyRotation = bodyToWorld.getUnnormalizedRotation(new Quaternionf()).normalize();
        rotation.set(bodyRotation.conjugate().mul(rotation));
    }

    private static void drawBackground(
            MultiBufferSource bufferSource,
            Matrix4f matrix,
            int packedLight,
            float minX,
            float minY,
            float maxX,
            float maxY
    ) {
        // One quad at depth 0 in the label plane, with its four corners given in order around the
        // rectangle.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.textBackground());
        consumer.addVertex(matrix, minX, minY, 0.0F).setColor(BACKGROUND_COLOR).setLight(packedLight);
        consumer.addVertex(matrix, minX, maxY, 0.0F).setColor(BACKGROUND_COLOR).setLight(packedLight);
        consumer.addVertex(matrix, maxX, maxY, 0.0F).setColor(BACKGROUND_COLOR).setLight(packedLight);
        consumer.addVertex(matrix, maxX, minY, 0.0F).setColor(BACKGROUND_COLOR).setLight(packedLight);
    }
}
