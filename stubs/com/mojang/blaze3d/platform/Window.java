// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiWidth, guiHeight;

    public Window(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int getGuiScaledWidth() { return guiWidth; }
    public int getGuiScaledHeight() { return guiHeight; }
}
