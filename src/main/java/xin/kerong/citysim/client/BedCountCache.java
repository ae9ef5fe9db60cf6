/*
 * Counts the beds in a client-side chunk and reuses each chunk's count for TTL milliseconds of
 * wall-clock time, storing {count, expireAt} per ChunkKey. The whole cache is dropped once it
 * exceeds 512 entries or when clear is called.
 */
package xin.kerong.citysim.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BedBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BedPart;

import xin.kerong.citysim.data.ChunkKey;

/**
 * 床计数缓存（按区块）。
 * 同区块在 TTL 内复用上次结果，避免频繁遍历方块实体。
 */
public final class BedCountCache {

    /**
     * Milliseconds, compared against System.currentTimeMillis.
     */
    private static final long TTL = 4000;
    private static final Map<ChunkKey, long[]> CACHE = new HashMap<>(); // {count, expireAt}

    private BedCountCache() {}

    public static int beds(ClientLevel level, ChunkKey key) {
        long now = System.currentTimeMillis();
        long[] e = CACHE.get(key);
        if (e != null && e[1] > now) return (int) e[0];
        int n = 0;
        // An unloaded chunk counts as 0, and that 0 is cached too, so a chunk that loads moments
        // later still reads 0 until the entry expires.
        if (level.hasChunk(key.x(), key.z())) {
            // Both halves of a bed hold a block entity, so only the head is counted.
            for (BlockEntity be : level.getChunk(key.x(), key.z()).getBlockEntities().values()) {
                if (be instanceof BedBlockEntity && be.getBlockState().getValue(BedBlock.PART) == BedPart.HEAD) n++;
            }
        }
        CACHE.put(key, new long[]{n, now + TTL});
        // This check runs after the put, so the entry that pushes the size to 513 is wiped along
        // with everything else, and the next call recounts.
        if (CACHE.size() > 512) CACHE.clear();
        return n;
    }

    public static void clear() {
        CACHE.clear();
    }
}
