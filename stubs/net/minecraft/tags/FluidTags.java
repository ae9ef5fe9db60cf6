// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = new TagKey<>("water"), LAVA = new TagKey<>("lava");

    private FluidTags() {}
}
