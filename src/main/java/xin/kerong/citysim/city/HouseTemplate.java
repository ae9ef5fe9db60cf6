/*
 * Produces the ordered list of block placements for one 9×7×5 house centred in a chunk.
 * CityOperations places one entry per pass and stores only an index, so the list must come out
 * identical for the same chunk and floor height. The steps run foundation, floor, clearing, walls,
 * door and roof, and a later entry replaces an earlier one at the same position.
 */
package xin.kerong.citysim.city;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * 9(宽) × 7(深) × 5(高) 的橡木小屋，门朝南。
 * 锚点：地板高度(floorY)与区块中心 (x+8,z+8)。
 * 生成的方块操作列表供 CityOperations 逐块推进。
 */
public final class HouseTemplate {

    /** 目标位置 + 状态 + 是否“清场”（仅清为空气，已是空气则跳过） */
    public record Op(BlockPos pos, BlockState state, boolean clearOnly) {}

    public static final int W = 9; // x 轴
    public static final int D = 7; // z 轴，南墙为 z=D-1
    public static final int H = 5; // 墙高(1~3)，屋顶 y=4

    private HouseTemplate() {}

    /** floorY<0 表示自动取地表。 */
    public static List<Op> generate(Level level, int chunkX, int chunkZ, int fixedFloorY) {
        // For chunk (0,0) the centre is (8,8), so the house spans x 4..12 and z 5..11.
        int cx = (chunkX << 4) + 8, cz = (chunkZ << 4) + 8;
        int x0 = cx - 4, z0 = cz - 3; // 小屋最小角（西北角）
        // A negative fixedFloorY means the surface at the centre column is sampled instead.
        int floorY = fixedFloorY >= 0 ? fixedFloorY : level.getHeight(Heightmap.Types.WORLD_SURFACE, cx, cz);
        // This is the same clamp as floorYOf: at least one above the world floor, and low enough
        // that the clear layer at floorY+5 stays at or below maxBuildHeight-2.
        floorY = Math.max(level.getMinBuildHeight() + 1, Math.min(floorY, level.getMaxBuildHeight() - H - 2));

        // The capacity covers the whole list: 56 foundation, 63 floor, 105 interior clears, 63 top
        // clears, 84 wall, 2 door and 63 roof ops make 436.
        List<Op> ops = new ArrayList<>(440);
        BlockState COBBLE = Blocks.COBBLESTONE.defaultBlockState();
        BlockState PLANK = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState LOG = Blocks.OAK_LOG.defaultBlockState();
        BlockState ROOF = Blocks.DARK_OAK_PLANKS.defaultBlockState();
        BlockState GLASS = Blocks.GLASS.defaultBlockState();
        BlockState AIR = Blocks.AIR.defaultBlockState();

        // 1) 地基：墙体下方 2 层圆石
        for (int dy = -2; dy <= -1; dy++)
            for (int x = 0; x < W; x++)
                for (int z = 0; z < D; z++)
                    if (isEdge(x, z)) ops.add(new Op(new BlockPos(x0 + x, floorY + dy, z0 + z), COBBLE, false));
        // 地板层：整块 9×7 圆石
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++)
                ops.add(new Op(new BlockPos(x0 + x, floorY, z0 + z), COBBLE, false));
        // 内部空气
        for (int y = 1; y <= 3; y++)
            for (int x = 1; x < W - 1; x++)
                for (int z = 1; z < D - 1; z++)
                    ops.add(new Op(new BlockPos(x0 + x, floorY + y, z0 + z), AIR, true));
        // 屋顶上方一层清为空气
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++) {
                ops.add(new Op(new BlockPos(x0 + x, floorY + 5, z0 + z), AIR, true));
            }

        // 2) 建墙（每块一处理）：角=原木 / 窗=玻璃 / 其余=木板
        for (int y = 1; y <= 3; y++)
            for (int x = 0; x < W; x++)
                for (int z = 0; z < D; z++) {
                    // Only the 28 perimeter cells of each layer get wall blocks. The corner test
                    // comes before the window test, so corners are always logs.
                    if (!isEdge(x, z)) continue;
                    BlockPos pos = new BlockPos(x0 + x, floorY + y, z0 + z);
                    BlockState st;
                    if (isCorner(x, z)) st = LOG;
                    else if (isWindow(x, z, y)) st = GLASS;
                    else st = PLANK;
                    ops.add(new Op(pos, st, false));
                }

        // 3) 门（南墙中段，z = D-1）
        var doorLower = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH).setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        var doorUpper = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH).setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        // The door ops come after the walls and replace the wall planks at x offset 4 on the south
        // wall, between the windows at offsets 3 and 5.
        ops.add(new Op(new BlockPos(cx, floorY + 1, z0 + D - 1), doorLower, false));
        ops.add(new Op(new BlockPos(cx, floorY + 2, z0 + D - 1), doorUpper, false));

        // 4) 屋顶：每块一处理，最后铺全屋顶
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++)
                ops.add(new Op(new BlockPos(x0 + x, floorY + 4, z0 + z), ROOF, false));

        return ops;
    }

    /**
     * Convenience overload that always samples the surface height.
     */
    public static List<Op> generate(Level level, int chunkX, int chunkZ) { return generate(level, chunkX, chunkZ, -1); }

    /** 计算地板高度（与 generate 同一钳制逻辑），用于复用模板跳过求高度。 */
    public static int floorYOf(Level level, int chunkX, int chunkZ) {
        int cx = (chunkX << 4) + 8, cz = (chunkZ << 4) + 8;
        int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, cx, cz);
        // Must stay identical to the clamp in generate, so a height stored from here reproduces
        // the same list.
        return Math.max(level.getMinBuildHeight() + 1, Math.min(y, level.getMaxBuildHeight() - H - 2));
    }

    private static boolean isEdge(int x, int z) { return x == 0 || x == W - 1 || z == 0 || z == D - 1; }
    private static boolean isCorner(int x, int z) { return (x == 0 || x == W - 1) && (z == 0 || z == D - 1); }
    /** 窗位（仅 y=2） */
    private static boolean isWindow(int x, int z, int y) {
        // Windows sit only on the middle wall layer; the east and west walls each get one at z=3,
        // the midpoint of 0..6.
        if (y != 2) return false;
        if (z == 0) return x == 2 || x == 4 || x == 6;          // 北墙 3 窗
        if (z == D - 1) return x == 1 || x == 3 || x == 5 || x == 7; // 南墙 4 窗（含门两侧）
        if (x == 0 || x == W - 1) return z == 3;                // 东西墙中窗
        return false;
    }
}
