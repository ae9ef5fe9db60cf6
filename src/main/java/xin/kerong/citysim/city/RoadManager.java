/*
 * Keeps a per-dimension, in-memory index of road block columns and of the chunks those columns
 * fall in, with both maps keyed by the dimension id string. rebuild clears both maps and
 * re-registers every segment of a road list without touching the world. build places concrete in
 * loaded chunks and adds to the same sets. The query methods only read these sets, and they return
 * Long.MIN_VALUE when no road qualifies. Both maps are static and shared, and clearRuntime wipes
 * them together.
 */
package xin.kerong.citysim.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Road;

/**
 * 道路的运行时索引（按维度，公共代码）。
 */
public final class RoadManager {

    /** 铺路每格花费。 */
    public static final long PRICE_PER_BLOCK = 5L;

    /**
     * Values are Road.pack results for each (x,z) column a road covers; height is not stored.
     */
    private static final Map<String, Set<Long>> roadBlocks = new HashMap<>(); // 道路方块 (x,z) 集合
    /**
     * Values come from packChunk, so chunk lookups must pack coordinates the same way.
     */
    private static final Map<String, Set<Long>> roadChunks = new HashMap<>(); // 含道路的区块集合
    private static final BlockState BLACK = Blocks.BLACK_CONCRETE.defaultBlockState();
    private static final BlockState WHITE = Blocks.WHITE_CONCRETE.defaultBlockState();

    private RoadManager() {}

    /**
     * Only the writers create sets through these helpers; the queries use get, so asking about an
     * unknown dimension never adds an entry.
     */
    private static Set<Long> blocks(String dim) {
        return roadBlocks.computeIfAbsent(dim, k -> new HashSet<>());
    }

    private static Set<Long> chunks(String dim) {
        return roadChunks.computeIfAbsent(dim, k -> new HashSet<>());
    }

    public static void clearRuntime() {
        roadBlocks.clear();
        roadChunks.clear();
    }

    /** 按给定道路列表重建全部道路索引（不改世界）。 */
    public static void rebuild(MinecraftServer server, List<Road> roads) {
        // Starting from empty means a road absent from the list drops out of the index entirely.
        clearRuntime();
        for (Road r : roads) {
            String dim = r.dim;
            for (int[] seg : r.segments()) {
                // The four ints of a segment are its endpoints x0, z0, x1, z1.
                registerSegment(dim, seg[0], seg[1], seg[2], seg[3], r.width);
            }
        }
    }

    /** 仅登记道路占用块（不改方块），供重建用。 */
    private static void registerSegment(String dim, int x0, int z0, int x1, int z1, int width) {
        // dx and dz are unit steps from -1 to 1, and len is the larger axis distance, so both
        // endpoints are visited. For (0,0) to (5,0), dx=1, dz=0 and len=5, giving x=0..5.
        int dx = Integer.signum(x1 - x0), dz = Integer.signum(z1 - z0);
        int len = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        for (int i = 0; i <= len; i++) {
            int cx = x0 + dx * i, cz = z0 + dz * i;
            for (int w = 0; w < width; w++) {
                // Width is spread across the axis the segment does not run along. For a z-running
                // segment with width 3 at cx=10, bx is 9, 10 and 11; width 2 gives 9 and 10. A
                // zero-length segment applies no offset, and the set absorbs the repeats.
                int bx = (dz != 0) ? cx - width / 2 + w : cx;
                int bz = (dx != 0) ? cz - width / 2 + w : cz;
                blocks(dim).add(Road.pack(bx, bz));
                // The >> 4 shift is arithmetic, so negative columns floor correctly: x=-1 falls in
                // chunk -1.
                chunks(dim).add(packChunk(bx >> 4, bz >> 4));
            }
        }
    }

    private static long packChunk(int cx, int cz) {
        // cx fills the high 32 bits, and masking cz keeps a negative cz from sign-extending over
        // it. For cx=1 and cz=-1 the result is 0x00000001FFFFFFFF.
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    /** 服务器：放置道路方块 + 更新索引。 */
    public static void build(ServerLevel level, Road road) {
        // The level's dimension id string becomes the key into both index maps.
        String dim = level.dimension().location().toString();
        for (int[] seg : road.segments()) {
            paveSegment(level, dim, seg[0], seg[1], seg[2], seg[3], road.width);
        }
    }

    /**
     * Walks the segment exactly as registerSegment does, but also places blocks.
     */
    private static void paveSegment(ServerLevel level, String dim, int x0, int z0, int x1, int z1, int width) {
        int dx = Integer.signum(x1 - x0), dz = Integer.signum(z1 - z0);
        int len = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
        for (int i = 0; i <= len; i++) {
            int cx = x0 + dx * i, cz = z0 + dz * i;
            for (int w = 0; w < width; w++) {
                int bx = (dz != 0) ? cx - width / 2 + w : cx;
                int bz = (dx != 0) ? cz - width / 2 + w : cz;
                // Columns in unloaded chunks are neither paved nor indexed, whereas a later
                // rebuild from the road list would index them.
                if (!level.hasChunk(bx >> 4, bz >> 4)) continue; // 只铺已加载区块
                // WORLD_SURFACE gives the y just above the top block, so y - 1 is the surface
                // block that gets replaced. A result at the minimum build height means the column
                // is empty, and it is skipped.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz);
                if (y <= level.getMinBuildHeight()) continue;
                int ty = y - 1; // 替换表层方块
                // Only width-3 roads get a white middle lane at w=1; every other width is all
                // black.
                boolean mid = (width == 3 && w == width / 2);
                level.setBlockAndUpdate(new BlockPos(bx, ty, bz), mid ? WHITE : BLACK);
                blocks(dim).add(Road.pack(bx, bz));
                chunks(dim).add(packChunk(bx >> 4, bz >> 4));
            }
        }
    }

    /* ============ 查询 ============ */

    public static boolean isRoad(String dim, int x, int z) {
        Set<Long> s = roadBlocks.get(dim);
        return s != null && s.contains(Road.pack(x, z));
    }

    /** 区块本身或其周围八个区块是否含道路。 */
    public static boolean chunkNearRoad(String dim, int cx, int cz) {
        // Checks the 3x3 block of chunks around (cx,cz), up to nine set lookups.
        Set<Long> s = roadChunks.get(dim);
        if (s == null || s.isEmpty()) return false;
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (s.contains(packChunk(cx + dx, cz + dz))) return true;
        return false;
    }

    public static boolean chunkNearRoad(ChunkKey key) {
        return chunkNearRoad(key.dim(), key.x(), key.z());
    }

    public static boolean hasAnyRoad(String dim) {
        Set<Long> s = roadBlocks.get(dim);
        return s != null && !s.isEmpty();
    }

    /**
     * 紧贴道路的点：在 (x,z) 周围 radius 块内的随机道路方块。
     * 返回压缩 (x,z)；找不到返回 Long.MIN_VALUE。
     */
    public static long randomRoadNear(String dim, int x, int z, int radius, RandomSource random) {
        Set<Long> s = roadBlocks.get(dim);
        if (s == null || s.isEmpty()) return Long.MIN_VALUE;
        // Tries 24 random columns in the (2*radius+1)-wide square around (x,z). With radius 0,
        // only (x,z) itself is ever tested.
        for (int tries = 0; tries < 24; tries++) {
            int tx = x + random.nextInt(radius * 2 + 1) - radius;
            int tz = z + random.nextInt(radius * 2 + 1) - radius;
            if (s.contains(Road.pack(tx, tz))) return Road.pack(tx, tz);
        }
        // 兜底：随机挑一个道路点，128 格内才返回
        List<Long> all = new ArrayList<>(s);
        long cand = all.get(random.nextInt(all.size()));
        if (Math.abs(Road.x(cand) - x) <= 128 && Math.abs(Road.z(cand) - z) <= 128) return cand;
        return Long.MIN_VALUE;
    }

    /** 找最近的道路方块（按欧氏距离平方比较）。 */
    public static long nearestRoad(String dim, int x, int z) {
        Set<Long> s = roadBlocks.get(dim);
        if (s == null || s.isEmpty()) return Long.MIN_VALUE;
        long best = Long.MIN_VALUE, bestD = Long.MAX_VALUE;
        for (long p : s) {
            // The casts to long keep the squared products from overflowing int.
            long d = (long) (Road.x(p) - x) * (Road.x(p) - x) + (long) (Road.z(p) - z) * (Road.z(p) - z);
            // Strict < keeps the first column found at the minimum distance, in HashSet iteration
            // order.
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        // 32*32 = 1024, so only roads within Euclidean distance 32 count.
        return bestD <= 32L * 32L ? best : Long.MIN_VALUE; // 32 格内才算
    }
}
