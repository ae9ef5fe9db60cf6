// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    public BlockEntity(BlockPos pos) {}
}
