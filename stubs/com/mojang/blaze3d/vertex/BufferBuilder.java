// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.vertex;

/** Counts the vertices it is given. */
public class BufferBuilder implements VertexConsumer {
    public int vertices;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(vertices);
    }
}
