// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;

import org.joml.Matrix4fStack;

import net.minecraft.resources.ResourceLocation;

/** Render state calls: accepted and dropped, as there is no GPU here. */
public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);

    private RenderSystem() {}

    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void disableDepthTest() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void setShader(Supplier<?> shader) {}
    public static void setShaderTexture(int unit, ResourceLocation texture) {}
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static void applyModelViewMatrix() {}
    public static void assertOnRenderThread() {}
}
