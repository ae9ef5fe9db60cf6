// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public record FluidState(Fluid fluid) {
    public static final FluidState EMPTY = new FluidState(null);

    public boolean is(TagKey<Fluid> tag) { return fluid != null && fluid.tag() == tag; }
}
