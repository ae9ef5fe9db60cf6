// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.platform;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _bindTexture(int texture) {}
    public static void _texParameter(int target, int name, int param) {}
}
