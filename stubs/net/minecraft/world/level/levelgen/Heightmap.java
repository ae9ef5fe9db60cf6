// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types { WORLD_SURFACE, OCEAN_FLOOR }
}
