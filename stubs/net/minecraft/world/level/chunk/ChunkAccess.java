// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess {
    /** Block at world coordinates. */
    public abstract BlockState getBlockState(BlockPos pos);

    /** One above the topmost non-air block of the column at local (x, z); the build floor when it is empty. */
    public abstract int getHeight(Heightmap.Types type, int x, int z);
}
