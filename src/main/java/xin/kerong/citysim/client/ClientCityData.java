/*
 * Holds the client's copy of the server's city state. apply replaces it wholesale from each
 * SyncPacket while holding the class lock, then bumps version. Besides the view maps, apply builds
 * a per-dimension index of chunks that road footprints cross, walked the same way as the
 * server-side road index. The query methods read the maps without taking that lock. Those that
 * depend on selfId treat null as having no player.
 */
package xin.kerong.citysim.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.SyncPacket;

/** 收到的服务器视图缓存 + 只读查询。 */
public final class ClientCityData {

    /**
     * These scalars are written by apply and read individually; volatile makes each new value
     * visible to other threads.
     */
    public volatile static long balance = 0;
    public volatile static long chunkPrice = CitySim.DEFAULT_CHUNK_PRICE;
    public volatile static int myTotalChunks = 0;
    public volatile static boolean guideSeen = true;
    /** 当前世界维度 id。 */
    public volatile static String currentDim = "";

    /**
     * When this is null, myResidents and myChunkCountInDim return 0, myCities returns an empty
     * list, and otherCities returns every city.
     */
    public volatile static UUID selfId = null;

    public record CityView(int id, String name, String desc, int color, UUID owner, int residents, boolean worldBorder) {}

    public record ClaimView(UUID owner, int cityId) {}

    public record BuildingView(int id, int cityId, int type, ChunkKey chunk, int capacity, int occupancy, int state, int progress, int total) {}

    public record RoadView(int id, int cityId, String dim, int width, long[] points) {}

    /**
     * Each apply clears and refills these maps, so they always reflect the latest packet alone.
     */
    public final static Map<Integer, CityView> CITIES = new HashMap<>();
    public final static Map<ChunkKey, ClaimView> CLAIMS = new HashMap<>();
    public final static Map<UUID, String> NAMES = new HashMap<>();
    public final static Map<Integer, BuildingView> BUILDINGS = new HashMap<>();
    public final static Map<Integer, RoadView> ROADS = new HashMap<>();

    /** 各维度中道路经过的区块。 */
    private final static Map<String, Set<Long>> roadChunkIndex = new HashMap<>();

    /** 视图版本号，每次应用同步包后递增。 */
    public volatile static long version = 0;

    private ClientCityData() {}

    /** 应用服务器同步包中的全量数据。 */
    public static void apply(SyncPacket pkt) {
        synchronized (ClientCityData.class) {
            balance = pkt.balance();
            chunkPrice = pkt.chunkPrice();
            myTotalChunks = pkt.myTotalChunks();
            guideSeen = pkt.guideShown();
            // Clearing everything first makes each packet a full replacement; entries missing from
            // the packet vanish.
            CITIES.clear();
            CLAIMS.clear();
            NAMES.clear();
            BUILDINGS.clear();
            ROADS.clear();
            roadChunkIndex.clear();
            for (SyncPacket.CityEntry c : pkt.cities()) {
                CITIES.put(c.id(), new CityView(c.id(), c.name(), c.desc(), c.color(), c.owner(), c.residents(), c.worldBorder()));
            }
            for (SyncPacket.DimClaims d : pkt.claims()) {
                // currentDim ends up as the dimension of the last claims block. If the packet has
                // no claims blocks, it keeps its previous value.
                currentDim = d.dim(); // 所见维度即当前所在维度
                for (int i = 0; i < d.size(); i++) {
                    // The packed, ownerM, ownerL and city arrays are parallel and indexed by i,
                    // for d.size() entries.
                    ChunkKey key = ChunkKey.of(d.dim(), d.packed()[i]);
                    // The owner UUID is rebuilt from its most- and least-significant 64-bit
                    // halves.
                    CLAIMS.put(key, new ClaimView(new UUID(d.ownerM()[i], d.ownerL()[i]), d.city()[i]));
                }
            }
            for (SyncPacket.NameEntry n : pkt.names()) NAMES.put(n.uuid(), n.name());
            for (SyncPacket.BuildingEntry b : pkt.buildings()) {
                BUILDINGS.put(b.id(), new BuildingView(b.id(), b.cityId(), b.type(), ChunkKey.of(b.dim(), b.packed()),
                    b.capacity(), b.occupancy(), b.state(), b.progress(), b.total()));
            }
            for (SyncPacket.RoadEntry r : pkt.roads()) {
                ROADS.put(r.id(), new RoadView(r.id(), r.cityId(), r.dim(), r.width(), r.points()));
                indexRoadChunks(r.dim(), r.width(), r.points());
            }
            // version rises once per applied packet, so readers can compare it to detect a new
            // snapshot.
            version++;
        }
    }

    /** 把道路点之间的线段展开为所经区块（区块 long）。 */
    private static void indexRoadChunks(String dim, int width, long[] points) {
        // Walks each consecutive pair of points with the same stepping and width spread as
        // RoadManager. Fewer than two points adds no chunks but still creates an empty set for the
        // dimension.
        Set<Long> set = roadChunkIndex.computeIfAbsent(dim, k -> new HashSet<>());
        for (int i = 1; i < points.length; i++) {
            int x0 = Road.x(points[i - 1]),
                z0 = Road.z(points[i - 1]);
            int x1 = Road.x(points[i]),
                z1 = Road.z(points[i]);
            int dx = Integer.signum(x1 - x0), dz = Integer.signum(z1 - z0);
            int len = Math.max(Math.abs(x1 - x0), Math.abs(z1 - z0));
            for (int s = 0; s <= len; s++) {
                int cx = x0 + dx * s, cz = z0 + dz * s;
                for (int w = 0; w < width; w++) {
                    int bx = (dz != 0) ? cx - width / 2 + w : cx;
                    int bz = (dx != 0) ? cz - width / 2 + w : cz;
                    // Packs the chunk with cx in the high 32 bits and a masked cz in the low bits,
                    // matching RoadManager.packChunk.
                    set.add(((long) (bx >> 4) << 32) | ((bz >> 4) & 0xFFFFFFFFL));
                }
            }
        }
    }

    public static boolean chunkNearRoad(ChunkKey key) {
        Set<Long> s = roadChunkIndex.get(key.dim());
        if (s == null || s.isEmpty()) return false;
        // Checks the key's chunk and its eight neighbours.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (s.contains(((long) (key.x() + dx) << 32) | ((key.z() + dz) & 0xFFFFFFFFL))) return true;
        return false;
    }

    public static CityView cityAt(ChunkKey key) {
        ClaimView c = CLAIMS.get(key);
        // A negative cityId marks a claim outside any city, so it returns null. It also returns
        // null when the city id is not in CITIES.
        return (c == null || c.cityId() < 0) ? null : CITIES.get(c.cityId());
    }

    public static String nameOf(UUID id) {
        return NAMES.get(id);
    }

    public static int myResidents() {
        int sum = 0;
        UUID self = selfId;
        if (self == null) return 0;
        for (CityView c : CITIES.values()) {
            if (c.owner().equals(self)) sum += c.residents();
        }
        return sum;
    }

    public static BuildingView buildingAt(ChunkKey key) {
        // Linear scan that returns the first match in HashMap order.
        for (BuildingView b : BUILDINGS.values()) if (b.chunk().equals(key)) return b;
        return null;
    }

    /** 该城是否有工程中心。 */
    public static boolean hasEngineering(int cityId) {
        for (BuildingView b : BUILDINGS.values())
            if (b.cityId() == cityId && b.type() == Building.ENGINEERING) return true;
        return false;
    }

    public static List<CityView> myCities() {
        List<CityView> list = new ArrayList<>();
        UUID self = selfId;
        if (self == null) return list;
        for (CityView c : CITIES.values()) if (c.owner().equals(self)) list.add(c);
        // Sorted by id, ascending.
        list.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return list;
    }

    /** 除自己以外的全部城市，按 id 排序。 */
    public static List<CityView> otherCities() {
        List<CityView> list = new ArrayList<>();
        UUID self = selfId;
        for (CityView c : CITIES.values()) {
            // When self is null, nothing is skipped.
            if (self != null && c.owner().equals(self)) continue;
            list.add(c);
        }
        list.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return list;
    }

    public static int cityChunkCount(int cityId) {
        int n = 0;
        // Counts claims from every synced dimension.
        for (ClaimView c : CLAIMS.values()) if (c.cityId() == cityId) n++;
        return n;
    }

    /** 当前同步数据中归自己所有的区块数。 */
    public static int myChunkCountInDim() {
        UUID self = selfId;
        if (self == null) return 0;
        int n = 0;
        // Counts every synced claim owned by self, unlike myTotalChunks, which is taken from the
        // packet.
        for (ClaimView c : CLAIMS.values()) if (c.owner().equals(self)) n++;
        return n;
    }

    public static boolean isSelf(UUID id) {
        return selfId != null && selfId.equals(id);
    }
}
