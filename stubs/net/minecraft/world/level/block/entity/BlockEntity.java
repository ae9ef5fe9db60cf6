// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockState state;

    public BlockEntity(BlockPos pos, BlockState state) { this.state = state; }

    public BlockState getBlockState() { return state; }
}
