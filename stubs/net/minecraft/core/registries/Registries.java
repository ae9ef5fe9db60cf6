// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.core.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public final class Registries {
    public static final ResourceKey<Level> DIMENSION = new ResourceKey<>(
            ResourceLocation.fromNamespaceAndPath("minecraft", "root"), ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"));

    private Registries() {}
}
