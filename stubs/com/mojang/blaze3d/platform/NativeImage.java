// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.platform;

/** An image for a texture; nothing reads its pixels without a GPU, so writes are accepted and dropped. */
public class NativeImage {
    public NativeImage(int width, int height, boolean clear) {}

    public void setPixelRGBA(int x, int y, int abgr) {}
}
