// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

import com.mojang.blaze3d.systems.RenderSystem;

/** Nothing reaches a GPU; the model-view matrix of the last draw is kept. */
public final class BufferUploader {
    public static Matrix4f lastModelView;

    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) { lastModelView = new Matrix4f(RenderSystem.getModelViewStack()); }
}
