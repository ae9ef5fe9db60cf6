// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

/** A fluid kind, known by its one tag. */
public record Fluid(TagKey<Fluid> tag) {}
