// Stand-in for Minecraft's MultiBufferSource: hands out one vertex buffer per render type; ending a batch discards it undrawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Collects vertices per render type until endBatch, which is where a real client would draw them. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Batch> pending = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return pending.computeIfAbsent(type, ignored -> new Batch());
        }

        public void endBatch(RenderType type) {
            pending.remove(type);
        }

        private static final class Batch implements VertexConsumer {
            private final List<Vector3f> positions = new ArrayList<>();
            private final List<Integer> colors = new ArrayList<>();

            @Override
            public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
                positions.add(pose.transformPosition(x, y, z, new Vector3f()));
                return this;
            }

            @Override
            public VertexConsumer setColor(int red, int green, int blue, int alpha) {
                colors.add(alpha << 24 | red << 16 | green << 8 | blue);
                return this;
            }
        }
    }
}
