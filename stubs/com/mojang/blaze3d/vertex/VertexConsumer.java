// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/** Takes vertices; no GPU here, so positions are not transformed. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) { return addVertex(x, y, z); }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) { return addVertex(x, y, z); }

    default VertexConsumer setColor(int r, int g, int b, int a) { return this; }

    default VertexConsumer setColor(int argb) { return this; }

    default VertexConsumer setUv(float u, float v) { return this; }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }
}
