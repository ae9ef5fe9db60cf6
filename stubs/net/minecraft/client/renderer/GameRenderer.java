// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer;

/** Shader lookups; there are no shaders without a GPU, so they give null. */
public final class GameRenderer {
    private GameRenderer() {}

    public static Object getPositionColorShader() { return null; }
    public static Object getPositionTexShader() { return null; }
}
