/*
 * Keeps the world-wide simulation state in one SavedData object stored in the overworld's data
 * storage: player balances, the chunk price and starting balance, cities, per-city manual resident
 * counts, chunk claims, buildings, roads and the players who have seen the guide. Callers fetch
 * the shared instance through get and then read or change it through the methods here, and changes
 * are followed by setDirty so the game writes them out. Cities, buildings and roads take ids from
 * their own counters, and claims, buildings and roads refer back to a city by id. save writes
 * everything to NBT, and load rebuilds it while pushing each counter past the highest id it reads.
 */
package xin.kerong.citysim.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.city.RoadManager;

/**
 * 世界级持久化数据：货币余额 + 城市 + 地块归属 + 建筑 + 道路。
 * 存于主世界 DataStorage，跟随存档。
 */
public class CitySimData extends SavedData {

    /**
     * Key under which get finds and stores this data in the overworld's data storage.
     */
    public static final String FILE_ID = "citysim_data";

    /**
     * Only players whose balance has been set have an entry; everyone else reads as initialBalance
     * until their first change.
     */
    private final Map<UUID, Long> balances = new HashMap<>();
    private long chunkPrice = CitySim.DEFAULT_CHUNK_PRICE;
    private long initialBalance = CitySim.INITIAL_BALANCE;
    private final Map<Integer, City> cities = new HashMap<>();
    private int nextCityId = 1;
    /**
     * Extra residents per city id, added by recomputeResidents on top of residence occupancy; a
     * missing entry counts as 0.
     */
    private final Map<Integer, Integer> manualResidents = new HashMap<>();
    /**
     * Keyed by chunk, so each chunk has at most one claim.
     */
    private final Map<ChunkKey, Claim> claims = new HashMap<>();
    private final Map<Integer, Building> buildings = new HashMap<>();
    private int nextBuildingId = 1;
    private final Map<Integer, Road> roads = new HashMap<>();
    private int nextRoadId = 1;
    private final Set<UUID> guideSeen = new HashSet<>();

    /**
     * computeIfAbsent returns the instance already held, reads it from disk through load on first
     * access, or creates an empty one when no saved file exists; the lookup provider is not used
     * by load.
     */
    public static CitySimData get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(CitySimData::new, (tag, provider) -> load(tag)), FILE_ID);
    }

    // ---------- 初始余额 ----------
    public long getInitialBalance() { return initialBalance; }
    /**
     * Negative values become 0. Because getBalance falls back to this value, changing it also
     * changes what every player without a balance entry reads.
     */
    public void setInitialBalance(long v) { initialBalance = Math.max(0, v); setDirty(); }

    // ---------- 余额 ----------
    public long getBalance(UUID player) {
        // Reading does not create an entry: an unknown player with initialBalance 1000 reads 1000
        // and stays absent from balances.
        return balances.getOrDefault(player, initialBalance);
    }

    /**
     * Negative amounts are stored as 0 and the stored value is returned, so setBalance(p, -50)
     * stores and returns 0.
     */
    public long setBalance(UUID player, long amount) {
        balances.put(player, Math.max(0, amount));
        setDirty();
        return getBalance(player);
    }

    /**
     * A negative amount subtracts, and setBalance floors the result at 0; for a player without an
     * entry the sum starts from initialBalance and creates the entry.
     */
    public void give(UUID player, long amount) {
        setBalance(player, getBalance(player) + amount);
    }

    /** 扣款，不足返回 false 且不扣 */
    public boolean tryTake(UUID player, long amount) {
        // The balance is checked before anything is written, so a failed take changes nothing:
        // with 100, taking 150 returns false and leaves 100, while taking 40 leaves 60.
        long cur = getBalance(player);
        if (cur < amount) return false;
        setBalance(player, cur - amount);
        return true;
    }

    // ---------- 地块价 ----------
    public long getChunkPrice() { return chunkPrice; }
    /**
     * Negative prices become 0, and a price of 0 lets buyChunk succeed for any balance.
     */
    public void setChunkPrice(long price) { this.chunkPrice = Math.max(0, price); setDirty(); }

    // ---------- 城市 ----------
    public Map<Integer, City> getCities() { return cities; }
    public City getCity(int id) { return cities.get(id); }

    /**
     * Linear, case-insensitive scan, so "Paris" and "paris" count as the same name for
     * isNameTaken; returns null when no city matches.
     */
    public City getCityByName(String name) {
        for (City c : cities.values()) if (c.name.equalsIgnoreCase(name)) return c;
        return null;
    }

    public boolean isNameTaken(String name) { return getCityByName(name) != null; }

    /**
     * No uniqueness check happens here; isNameTaken is separate. The new city starts with 0
     * residents and its world-border flag off, and ids of removed cities are not handed out again.
     */
    public City createCity(String name, String desc, int color, UUID owner) {
        City city = new City(nextCityId++, name, desc, color, owner, 0, false);
        cities.put(city.id, city);
        setDirty();
        return city;
    }

    /** -------- 按城市设置万能居民数 -------- */
    public int manualResidents(int cityId) {
        return manualResidents.getOrDefault(cityId, 0);
    }
    /**
     * The count is stored and the city total is recomputed at once; for an unknown city id the
     * value is still stored but recomputeResidents changes nothing.
     */
    public void setManualResidents(int cityId, int n) {
        manualResidents.put(cityId, Math.max(0, n));
        recomputeResidents(cityId);
        setDirty();
    }

    /** 废墟：删城市 + 归属该城市的全部地块 claim.cityId→-1 + 该城建筑 + 道路 */
    public int dissolveCity(int cityId) {
        // An unknown id returns 0 and changes nothing.
        City city = cities.remove(cityId);
        if (city == null) return 0;
        manualResidents.remove(cityId);
        int freed = 0;
        // Claims are kept and only unlinked, so the buyers still own the chunks; the return value
        // counts them, e.g. 3 claims in the city give 3.
        for (Claim c : claims.values()) {
            if (c.cityId == cityId) { c.cityId = -1; freed++; }
        }
        // removeIf on the values view deletes the matching entries from the maps themselves.
        buildings.values().removeIf(b -> b.cityId == cityId);
        roads.values().removeIf(r -> r.cityId == cityId);
        setDirty();
        return freed;
    }

    /** 重新累加城市常住居民 = 万能值 + 各居住型建筑占用 */
    public void recomputeResidents(int cityId) {
        // Example: manual 5 plus two residences with occupancy 1 and 3 gives 9. This does not call
        // setDirty, so the new total is only written once something else marks the data dirty.
        City city = cities.get(cityId);
        if (city == null) return;
        int sum = manualResidents(cityId);
        for (Building b : buildings.values()) {
            if (b.cityId == cityId && b.isResidence()) sum += b.occupancy;
        }
        city.residents = sum;
    }
    public void recomputeAllResidents() {
        for (City c : cities.values()) recomputeResidents(c.id);
    }
    /**
     * Sums the cached city totals, which only reflect buildings as of each city's last
     * recomputeResidents.
     */
    public int totalResidents() {
        int sum = 0;
        for (City c : cities.values()) sum += c.residents;
        return sum;
    }

    // ---------- 地块归属 ----------
    public Map<ChunkKey, Claim> getClaims() { return claims; }
    public Claim getClaim(ChunkKey key) { return claims.get(key); }

    /**
     * 购买该地块。成功返回 true；失败时原因写入 denyReason。
     */
    public boolean buyChunk(UUID buyer, ChunkKey key, StringBuilder denyReason) {
        // The ownership check runs before the charge, so buying an owned chunk never takes money.
        if (claims.containsKey(key)) {
            Claim exist = claims.get(key);
            // The buffer is cleared first so the caller reads only this reason, here "owned:"
            // followed by the owner's UUID.
            denyReason.setLength(0);
            denyReason.append("owned:").append(exist.owner);
            return false;
        }
        if (!tryTake(buyer, chunkPrice)) {
            denyReason.setLength(0);
            denyReason.append("nomoney");
            return false;
        }
        // A new claim belongs to no city yet (-1).
        claims.put(key, new Claim(buyer, -1));
        setDirty();
        return true;
    }

    /** 玩家持有多少地块 */
    public int countOwned(UUID player) {
        // Counts every claim of the player, whether or not it belongs to a city.
        int n = 0;
        for (Claim c : claims.values()) if (c.owner.equals(player)) n++;
        return n;
    }

    /** 同一个 dim 内的 claim 列表 */
    public List<ChunkKey> claimsInDim(String dim) {
        List<ChunkKey> list = new ArrayList<>();
        // Dimensions are matched by exact string equality.
        for (ChunkKey k : claims.keySet()) if (k.dim().equals(dim)) list.add(k);
        return list;
    }

    // ---------- 建筑 ----------
    public Map<Integer, Building> getBuildings() { return buildings; }
    public Building getBuilding(int id) { return buildings.get(id); }

    public Building getBuildingAt(ChunkKey chunk) {
        // Linear scan returning the first match; if several buildings share a chunk, which one is
        // returned depends on HashMap order.
        for (Building b : buildings.values()) if (b.chunk.equals(chunk)) return b;
        return null;
    }

    public List<Building> buildingsOfCity(int cityId) {
        List<Building> list = new ArrayList<>();
        for (Building b : buildings.values()) if (b.cityId == cityId) list.add(b);
        return list;
    }

    public boolean hasBuildingAt(ChunkKey chunk) { return getBuildingAt(chunk) != null; }

    public boolean hasEngineering(int cityId) {
        for (Building b : buildings.values())
            if (b.cityId == cityId && b.type == Building.ENGINEERING) return true;
        return false;
    }

    public Building addBuilding(int cityId, int type, ChunkKey chunk) {
        Building b = new Building(nextBuildingId++, cityId, type, chunk);
        // Capacity per type as coded: a residence gets 1, a house gets 8, and every other type
        // gets 0.
        if (type == Building.RESIDENCE) b.capacity = 1;
        else if (type == Building.HOUSE) b.capacity = Building.HOUSE_CAP;
        else b.capacity = 0;
        // Occupancy starts at 0, so a new residence adds nothing to its city's residents until it
        // is filled and recomputed.
        b.occupancy = 0;
        // A house starts recruiting, and every other type starts finished.
        b.state = (type == Building.HOUSE) ? Building.ST_RECRUIT : Building.ST_DONE;
        // No check is made here for another building already in the chunk; hasBuildingAt is
        // separate.
        buildings.put(b.id, b);
        setDirty();
        return b;
    }

    public void removeBuilding(int id) {
        // City resident totals are not recomputed here, so they keep counting this building until
        // recomputeResidents runs.
        buildings.remove(id);
        setDirty();
    }

    // ---------- 道路 ----------
    public Map<Integer, Road> getRoads() { return roads; }
    public Road getRoad(int id) { return roads.get(id); }

    public Road addRoad(int cityId, String dim, int width, List<Long> points) {
        // The caller's points list object is kept by the road, and no validity check is made;
        // Road.valid is separate.
        Road r = new Road(nextRoadId++, cityId, dim, width, points);
        roads.put(r.id, r);
        setDirty();
        return r;
    }

    public List<Road> roadsOfCity(int cityId) {
        List<Road> list = new ArrayList<>();
        for (Road r : roads.values()) if (r.cityId == cityId) list.add(r);
        return list;
    }

    // ---------- 新手引导 ----------
    public boolean hasSeenGuide(UUID player) { return guideSeen.contains(player); }
    public void markGuideSeen(UUID player) {
        // Set.add returns false for a player already recorded, so repeated calls do not mark the
        // data dirty.
        if (guideSeen.add(player)) setDirty();
    }

    // ---------- 序列化 ----------
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        // Counters are saved as they are, so ids freed by removals stay unused after reloading.
        tag.putLong("ChunkPrice", chunkPrice);
        tag.putLong("InitialBalance", initialBalance);
        tag.putInt("NextCityId", nextCityId);
        tag.putInt("NextBuildingId", nextBuildingId);
        tag.putInt("NextRoadId", nextRoadId);

        CompoundTag bal = new CompoundTag();
        for (Map.Entry<UUID, Long> e : balances.entrySet())
            bal.putLong(e.getKey().toString(), e.getValue());
        tag.put("Balances", bal);

        CompoundTag mr = new CompoundTag();
        for (Map.Entry<Integer, Integer> e : manualResidents.entrySet())
            mr.putInt(String.valueOf(e.getKey()), e.getValue());
        tag.put("ManualResidents", mr);

        ListTag guide = new ListTag();
        for (UUID u : guideSeen) {
            CompoundTag gt = new CompoundTag();
            gt.putLong("M", u.getMostSignificantBits());
            gt.putLong("L", u.getLeastSignificantBits());
            guide.add(gt);
        }
        tag.put("GuideSeen", guide);

        ListTag cityList = new ListTag();
        for (City c : cities.values()) {
            CompoundTag ct = new CompoundTag();
            ct.putInt("Id", c.id);
            ct.putString("Name", c.name);
            ct.putString("Desc", c.desc);
            ct.putInt("Color", c.color);
            ct.putLong("OwnerM", c.owner.getMostSignificantBits());
            ct.putLong("OwnerL", c.owner.getLeastSignificantBits());
            // The cached resident total is saved and restored as it is, without recomputing.
            ct.putInt("Residents", c.residents);
            ct.putBoolean("WorldBorder", c.worldBorder);
            cityList.add(ct);
        }
        tag.put("Cities", cityList);

        ListTag claimList = new ListTag();
        for (Map.Entry<ChunkKey, Claim> e : claims.entrySet()) {
            CompoundTag ct = new CompoundTag();
            ct.putString("Dim", e.getKey().dim());
            ct.putLong("Packed", e.getKey().packed());
            UUID o = e.getValue().owner;
            ct.putLong("OwnerM", o.getMostSignificantBits());
            ct.putLong("OwnerL", o.getLeastSignificantBits());
            ct.putInt("City", e.getValue().cityId);
            claimList.add(ct);
        }
        tag.put("Claims", claimList);

        ListTag bList = new ListTag();
        for (Building b : buildings.values()) {
            CompoundTag bt = new CompoundTag();
            bt.putInt("Id", b.id);
            bt.putInt("City", b.cityId);
            bt.putInt("Type", b.type);
            bt.putString("Dim", b.chunk.dim());
            bt.putLong("Packed", b.chunk.packed());
            bt.putInt("Cap", b.capacity);
            bt.putInt("Occ", b.occupancy);
            bt.putInt("State", b.state);
            bt.putInt("Prog", b.progress);
            bt.putInt("Total", b.totalBlocks);
            bt.putInt("FloorY", b.floorY);
            bt.putLong("RecruitEnd", b.recruitEnd);
            bList.add(bt);
        }
        tag.put("Buildings", bList);

        ListTag rList = new ListTag();
        for (Road r : roads.values()) {
            CompoundTag rt = new CompoundTag();
            rt.putInt("Id", r.id);
            rt.putInt("City", r.cityId);
            rt.putString("Dim", r.dim);
            rt.putInt("Width", r.width);
            // The boxed point list is written as a long array; load unboxes it back into a list.
            rt.putLongArray("Points", r.points);
            rList.add(rt);
        }
        tag.put("Roads", rList);
        return tag;
    }

    public static CitySimData load(CompoundTag tag) {
        CitySimData data = new CitySimData();
        // Only a missing entry falls back to the default; a saved 0 stays 0.
        data.chunkPrice = tag.contains("ChunkPrice") ? tag.getLong("ChunkPrice") : CitySim.DEFAULT_CHUNK_PRICE;
        data.initialBalance = tag.contains("InitialBalance") ? tag.getLong("InitialBalance") : CitySim.INITIAL_BALANCE;
        // A missing counter reads as 0, and max makes it start at 1.
        data.nextCityId = Math.max(1, tag.getInt("NextCityId"));
        data.nextBuildingId = Math.max(1, tag.getInt("NextBuildingId"));
        data.nextRoadId = Math.max(1, tag.getInt("NextRoadId"));

        CompoundTag bal = tag.getCompound("Balances");
        for (String key : bal.getAllKeys()) {
            // Keys that are not valid UUID strings are skipped and the rest still load.
            try { data.balances.put(UUID.fromString(key), bal.getLong(key)); }
            catch (IllegalArgumentException ignored) {}
        }
        CompoundTag mr = tag.getCompound("ManualResidents");
        for (String key : mr.getAllKeys()) {
            // Keys that are not integers are skipped.
            try { data.manualResidents.put(Integer.parseInt(key), mr.getInt(key)); }
            catch (NumberFormatException ignored) {}
        }
        // A list holding another element type reads as empty.
        ListTag guide = tag.getList("GuideSeen", Tag.TAG_COMPOUND);
        for (int i = 0; i < guide.size(); i++) {
            CompoundTag gt = guide.getCompound(i);
            data.guideSeen.add(new UUID(gt.getLong("M"), gt.getLong("L")));
        }
        ListTag cities = tag.getList("Cities", Tag.TAG_COMPOUND);
        for (int i = 0; i < cities.size(); i++) {
            CompoundTag ct = cities.getCompound(i);
            UUID owner = new UUID(ct.getLong("OwnerM"), ct.getLong("OwnerL"));
            City c = new City(ct.getInt("Id"), ct.getString("Name"), ct.getString("Desc"),
                    ct.getInt("Color"), owner, ct.getInt("Residents"), ct.getBoolean("WorldBorder"));
            data.cities.put(c.id, c);
            // Raises the counter past every loaded id, so with NextCityId missing and cities 1 to
            // 4 loaded, the next new city gets 5.
            if (c.id >= data.nextCityId) data.nextCityId = c.id + 1;
        }
        ListTag claims = tag.getList("Claims", Tag.TAG_COMPOUND);
        for (int i = 0; i < claims.size(); i++) {
            CompoundTag ct = claims.getCompound(i);
            ChunkKey key = ChunkKey.of(ct.getString("Dim"), ct.getLong("Packed"));
            UUID owner = new UUID(ct.getLong("OwnerM"), ct.getLong("OwnerL"));
            // A claim saved without a City entry loads as belonging to no city.
            data.claims.put(key, new Claim(owner, ct.contains("City") ? ct.getInt("City") : -1));
        }
        ListTag bList = tag.getList("Buildings", Tag.TAG_COMPOUND);
        for (int i = 0; i < bList.size(); i++) {
            CompoundTag bt = bList.getCompound(i);
            ChunkKey chunk = ChunkKey.of(bt.getString("Dim"), bt.getLong("Packed"));
            Building b = new Building(bt.getInt("Id"), bt.getInt("City"), bt.getInt("Type"), chunk);
            b.capacity = bt.getInt("Cap");
            b.occupancy = bt.getInt("Occ");
            b.state = bt.getInt("State");
            b.progress = bt.getInt("Prog");
            b.totalBlocks = bt.getInt("Total");
            // A missing FloorY becomes -1, while every other missing building field reads as 0.
            b.floorY = bt.contains("FloorY") ? bt.getInt("FloorY") : -1;
            b.recruitEnd = bt.getLong("RecruitEnd");
            data.buildings.put(b.id, b);
            if (b.id >= data.nextBuildingId) data.nextBuildingId = b.id + 1;
        }
        ListTag rList = tag.getList("Roads", Tag.TAG_COMPOUND);
        for (int i = 0; i < rList.size(); i++) {
            CompoundTag rt = rList.getCompound(i);
            List<Long> points = new ArrayList<>();
            for (long p : rt.getLongArray("Points")) points.add(p);
            Road r = new Road(rt.getInt("Id"), rt.getInt("City"), rt.getString("Dim"), rt.getInt("Width"), points);
            data.roads.put(r.id, r);
            if (r.id >= data.nextRoadId) data.nextRoadId = r.id + 1;
        }
        return data;
    }

    /** 重建道路查询索引 */
    public void rebuildRoadIndex(MinecraftServer server) {
        // The index receives a new list holding the current roads, not the map's live values view.
        RoadManager.rebuild(server, new ArrayList<>(roads.values()));
    }
}
