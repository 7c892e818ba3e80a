// Stand-in for Minecraft's VertexConsumer: the builder calls a render type's buffer receives.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Only position and colour are kept by the buffers here; the other attributes are accepted and dropped. */
public interface VertexConsumer {
    VertexConsumer addVertex(Matrix4f pose, float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    /** ARGB packed into one int. */
    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
