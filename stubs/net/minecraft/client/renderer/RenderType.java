// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer;

public final class RenderType {
    private static final RenderType LINES = new RenderType();

    private RenderType() {}

    public static RenderType lines() { return LINES; }
}
