/*
 * Identifies a chunk by dimension and x/z coordinates. packed and of convert the coordinates to
 * and from one long, but the dimension is not part of that long.
 */
package xin.kerong.citysim.data;

/** 区块坐标（与维度合并为键）。 */
public record ChunkKey(String dim, int x, int z) {

    public static ChunkKey of(String dim, long packed) {
        return new ChunkKey(dim, (int) (packed >> 32), (int) packed);
    }

    public long packed() {
        // z is masked so that a negative value cannot sign-extend into x. Example: x=1, z=-1 gives
        // 0x00000001FFFFFFFF, and of() restores x=1 and z=-1 from it.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public ChunkKey neighbor(int dx, int dz) {
        return new ChunkKey(dim, x + dx, z + dz);
    }
}
