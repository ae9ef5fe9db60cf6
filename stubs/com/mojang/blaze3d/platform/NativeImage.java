// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.platform;

/** Pixels kept in memory (ABGR, as the game stores them). */
public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
}
