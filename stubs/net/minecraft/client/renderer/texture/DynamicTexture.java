// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture {
    public DynamicTexture(NativeImage pixels) {}

    public void upload() {}

    public int getId() { return 1; }
}
