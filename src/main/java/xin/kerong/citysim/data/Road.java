/*
 * Holds one road as an ordered list of packed x/z centre points plus a width, and derives its
 * length, block count and segments from consecutive point pairs.
 */
package xin.kerong.citysim.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市道路：沿若干中心点(packed x/z)连接成的多段直/斜线，有效宽度 2 或 3 格。
 */
public class Road {
    public final int id;
    public final int cityId;
    public final String dim;
    public final int width;            // 2 或 3
    public final List<Long> points;    // 中心点序列，packed (x<<32 | z)

    public Road(int id, int cityId, String dim, int width, List<Long> points) {
        this.id = id; this.cityId = cityId; this.dim = dim; this.width = width; this.points = points;
    }

    public boolean valid() { return points.size() >= 2 && (width == 2 || width == 3); }

    /** 全部格数 = 逐段 Chebyshev 长度之和 × 宽度 */
    public int totalBlocks() { return totalLength() * width; }

    /**
     * Each segment adds max(dx, dz): points (0,0), (3,5), (3,2) give 5 + 3 = 8, and with width 3
     * totalBlocks gives 24.
     */
    public int totalLength() {
        int len = 0;
        for (int i = 1; i < points.size(); i++) {
            long a = points.get(i - 1), b = points.get(i);
            int dx = Math.abs(x(b) - x(a));
            int dz = Math.abs(z(b) - z(a));
            len += Math.max(dx, dz);
        }
        return len;
    }

    public static int x(long packed) { return (int)(packed >> 32); }
    public static int z(long packed) { return (int) packed; }
    /**
     * The mask keeps a negative z from sign-extending over x: pack(1, -1) unpacks to x 1 and z -1.
     */
    public static long pack(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    /** 相邻中心点之间的线段（startX,startZ,endX,endZ）列表 */
    public List<int[]> segments() {
        // N points give N-1 segments, and fewer than two points give an empty list.
        List<int[]> segs = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            long a = points.get(i - 1), b = points.get(i);
            segs.add(new int[]{x(a), z(a), x(b), z(b)});
        }
        return segs;
    }
}
