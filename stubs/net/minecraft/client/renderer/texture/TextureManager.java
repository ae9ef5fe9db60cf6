// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** Texture registration; nothing reads textures without a GPU, so registering is accepted and dropped. */
public class TextureManager {
    public void register(ResourceLocation id, DynamicTexture texture) {}
}
