// Stand-in for the game host (1.21.1): only what the mod and the example host call.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A 16 x 16 column of flat ground (bedrock, stone, dirt, grass at y 63) plus the blocks changed in it. */
public class LevelChunk extends ChunkAccess {
    private final int chunkX, chunkZ;
    private final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final int[] topChanged = new int[256];

    public LevelChunk(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        Arrays.fill(topChanged, Level.MIN_Y);
    }

    private static BlockState flat(int y) {
        if (y == Level.MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y < 60) return Blocks.STONE.defaultBlockState();
        if (y < 63) return Blocks.DIRT.defaultBlockState();
        return y == 63 ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (pos.getY() < Level.MIN_Y || pos.getY() >= Level.MAX_Y) return Blocks.AIR.defaultBlockState();
        BlockState s = changed.get(pos);
        return s != null ? s : flat(pos.getY());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        changed.put(pos, state);
        int col = (pos.getZ() & 15) * 16 + (pos.getX() & 15);
        topChanged[col] = Math.max(topChanged[col], pos.getY());
        if (state.getBlock().name.endsWith("_bed")) blockEntities.put(pos, new BedBlockEntity(pos, state));
        else blockEntities.remove(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int wx = (chunkX << 4) + (x & 15), wz = (chunkZ << 4) + (z & 15);
        // The ocean-floor height here stops on any non-air block without a fluid, lava included.
        // The game's ocean-floor heightmap counts only blocks that block motion, so there it
        // passes lava and plants.
        for (int y = Math.max(63, topChanged[(z & 15) * 16 + (x & 15)]); y >= Level.MIN_Y; y--) {
            BlockState s = getBlockState(new BlockPos(wx, y, wz));
            // The ocean floor heightmap passes through water; the surface one stops on it.
            if (!s.isAir() && (type != Heightmap.Types.OCEAN_FLOOR || s.getFluidState().equals(FluidState.EMPTY))) return y + 1;
        }
        return Level.MIN_Y;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
}
