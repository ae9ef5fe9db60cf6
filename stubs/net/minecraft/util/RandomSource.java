// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.util;

import java.util.Random;

/** The game's random source; java.util.Random does the work. */
public class RandomSource extends Random {
    public RandomSource(long seed) { super(seed); }

    public static RandomSource create(long seed) { return new RandomSource(seed); }
}
