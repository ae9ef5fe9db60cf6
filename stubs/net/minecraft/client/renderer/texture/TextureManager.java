// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();

    public void register(ResourceLocation id, DynamicTexture texture) { textures.put(id, texture); }
}
