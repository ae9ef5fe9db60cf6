/*
 * Unit-tests CitySimData and its helpers without a running game: coordinate packing, money
 * formatting, balances, buying land, dissolving cities, save and load through CompoundTag, and
 * resident counts. Each test builds its own CitySimData, and the fixed UUIDs a, b and c stand for
 * players.
 */
package xin.kerong.citysim.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

import xin.kerong.citysim.CitySim;

/** 数据层规则：坐标打包、金额格式、余额、购地、解散、存读档、居民统计。 */
class DataRulesTest {

    private static final String OW = "minecraft:overworld";
    /**
     * Fixed UUIDs, so each run uses the same three distinct players.
     */
    private final UUID a = new UUID(1, 2), b = new UUID(3, 4), c = new UUID(5, 6);

    @Test
    void packingKeepsNegativeCoordinates() {
        // x sits in the high 32 bits and z's two's-complement bits in the low 32: x 1 gives
        // 0x00000001 and z -1 gives 0xFFFFFFFF. Road.pack uses the same layout.
        assertEquals(0x00000001FFFFFFFFL, new ChunkKey(OW, 1, -1).packed());
        assertEquals(0x00000001FFFFFFFFL, Road.pack(1, -1));
        for (int[] p : new int[][]{{1, -1}, {-5, -7}, {-5, 7}}) {
            ChunkKey k = new ChunkKey(OW, p[0], p[1]);
            // ChunkKey.of rebuilds an equal key from the packed long, for negative and mixed-sign
            // pairs alike.
            assertEquals(k, ChunkKey.of(OW, k.packed()));
            long r = Road.pack(p[0], p[1]);
            assertEquals(p[0], Road.x(r));
            assertEquals(p[1], Road.z(r));
        }
    }

    @Test
    void fmtGroupsScalesAndStrips() {
        // US locale fixes the grouping comma and decimal dot; the finally block restores the old
        // default so later tests keep their locale.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // Amounts from 10,000 up switch to 万 units (10,000) with trailing zeros dropped:
            // 12,345 gives 1.23万, 12,000 gives 1.2万, 1,234,567 gives 123.5万, and 150,000,000 gives
            // 1.5亿 (亿 is 10^8). 9,999 stays grouped.
            assertEquals("1.23万", CitySim.fmt(12_345));
            assertEquals("100万", CitySim.fmt(1_000_000));
            assertEquals("9,999", CitySim.fmt(9_999));
            assertEquals("1万", CitySim.fmt(10_000));
            assertEquals("1.2万", CitySim.fmt(12_000));
            assertEquals("123.5万", CitySim.fmt(1_234_567));
            assertEquals("1.5亿", CitySim.fmt(150_000_000));
            // Negative amounts keep the same format with a leading minus; money() appends 元.
            assertEquals("-1.23万", CitySim.fmt(-12_345));
            assertEquals("-5,000", CitySim.fmt(-5_000));
            assertEquals("1.23万元", CitySim.money(12_345));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    void balancesFollowInitialUntilWrittenAndNeverGoNegative() {
        CitySimData d = new CitySimData();
        assertEquals(10_000, d.getBalance(a));
        d.setInitialBalance(500);
        assertEquals(500, d.getBalance(a));

        // setBalance returns the stored value, here -5 clamped to 0.
        assertEquals(0, d.setBalance(b, -5));
        d.setInitialBalance(700);
        assertEquals(0, d.getBalance(b), "written balance no longer follows initialBalance");

        // tryTake refuses anything above the balance without charging, and allows taking the exact
        // balance, leaving 0.
        assertFalse(d.tryTake(a, 701));
        assertEquals(700, d.getBalance(a));
        assertTrue(d.tryTake(a, 700));
        assertEquals(0, d.getBalance(a));

        // A negative gift can only bring the balance down to 0.
        d.give(c, -1_000_000);
        assertEquals(0, d.getBalance(c));
        d.give(c, 40);
        d.give(c, Long.MAX_VALUE); // wraps negative, stored as 0
        assertEquals(0, d.getBalance(c));
    }

    @Test
    void buyChunkTakesPriceOrRefusesWithoutCharging() {
        CitySimData d = new CitySimData();
        ChunkKey k = new ChunkKey(OW, -3, 4);
        // The builder starts with "stale" to show that a refusal replaces its text rather than
        // appending to it.
        StringBuilder why = new StringBuilder("stale");
        assertTrue(d.buyChunk(a, k, why));
        assertEquals(10_000 - 1_500, d.getBalance(a));
        assertEquals(a, d.getClaim(k).owner);
        assertEquals(-1, d.getClaim(k).cityId);

        assertFalse(d.buyChunk(b, k, why));
        // The reason for an owned chunk is "owned:" followed by the owner's UUID.
        assertEquals("owned:" + a, why.toString());
        assertEquals(10_000, d.getBalance(b));
        assertFalse(d.buyChunk(a, k, why), "own claim is refused too");
        assertEquals(8_500, d.getBalance(a));

        // One below the price of 1,500, so the buy fails with "nomoney".
        d.setBalance(c, 1_499);
        ChunkKey k2 = new ChunkKey(OW, 9, 9);
        assertFalse(d.buyChunk(c, k2, why));
        assertEquals("nomoney", why.toString());
        assertNull(d.getClaim(k2));
        assertEquals(1_499, d.getBalance(c));
    }

    @Test
    void dissolveCityRemovesOnlyThatCity() {
        CitySimData d = new CitySimData();
        City one = d.createCity("One", "", 0, a), two = d.createCity("Two", "", 0, b);
        ChunkKey k1 = new ChunkKey(OW, 0, 0), k2 = new ChunkKey(OW, -1, -1), k3 = new ChunkKey(OW, 5, 5);
        d.buyChunk(a, k1, new StringBuilder());
        d.buyChunk(a, k2, new StringBuilder());
        d.buyChunk(b, k3, new StringBuilder());
        d.getClaim(k1).cityId = one.id;
        d.getClaim(k2).cityId = one.id;
        d.getClaim(k3).cityId = two.id;
        d.addBuilding(one.id, Building.RESIDENCE, k1);
        Building keep = d.addBuilding(two.id, Building.PARKING, k3);
        d.addRoad(one.id, OW, 2, List.of(Road.pack(0, 0), Road.pack(5, 0)));
        Road keepRoad = d.addRoad(two.id, OW, 3, List.of(Road.pack(80, 80), Road.pack(90, 80)));
        d.setManualResidents(one.id, 4);

        assertEquals(2, d.dissolveCity(one.id));
        assertNull(d.getCity(one.id));
        assertEquals(-1, d.getClaim(k1).cityId);
        assertEquals(-1, d.getClaim(k2).cityId);
        assertEquals(a, d.getClaim(k1).owner, "claim stays with its buyer");
        assertTrue(d.buildingsOfCity(one.id).isEmpty());
        assertTrue(d.roadsOfCity(one.id).isEmpty());
        assertEquals(0, d.manualResidents(one.id));

        assertSame(two, d.getCity(two.id));
        assertEquals(two.id, d.getClaim(k3).cityId);
        assertEquals(List.of(keep), d.buildingsOfCity(two.id));
        assertEquals(List.of(keepRoad), d.roadsOfCity(two.id));
        assertEquals(0, d.dissolveCity(999));
    }

    @Test
    void saveThenLoadRestoresEverything() {
        CitySimData d = new CitySimData();
        d.setChunkPrice(2_000);
        d.setInitialBalance(3_000);
        // The colour has its top bit set, so a negative int must round-trip intact.
        City one = d.createCity("One", "first", 0x80FF0000, a);
        City gone = d.createCity("Gone", "", 0, b);
        one.worldBorder = true;
        d.setManualResidents(one.id, 6);
        one.residents = 17; // saved as is, not recomputed on load
        ChunkKey k1 = new ChunkKey(OW, -5, -7), k2 = new ChunkKey("minecraft:the_nether", 3, -1);
        d.buyChunk(a, k1, new StringBuilder());
        d.buyChunk(b, k2, new StringBuilder());
        d.getClaim(k1).cityId = one.id;
        d.setBalance(a, 42);
        Building bl = d.addBuilding(one.id, Building.HOUSE, k1);
        bl.occupancy = 3; bl.state = Building.ST_BUILD; bl.progress = 120; bl.totalBlocks = 436;
        bl.floorY = 64; bl.recruitEnd = 123_456_789L;
        List<Long> pts = List.of(Road.pack(-5, -7), Road.pack(10, -7), Road.pack(10, 20));
        Road rd = d.addRoad(one.id, OW, 3, pts);
        d.markGuideSeen(b);
        // Dissolving before saving checks both that the city stays gone and that its id is not
        // reused after load.
        d.dissolveCity(gone.id);

        CitySimData l = CitySimData.load(d.save(new CompoundTag(), null));
        assertEquals(2_000, l.getChunkPrice());
        assertEquals(3_000, l.getInitialBalance());
        assertEquals(42, l.getBalance(a));
        // b bought at price 2,000 from the initial 3,000, leaving 1,000 on load.
        assertEquals(3_000 - 2_000, l.getBalance(b));
        City lc = l.getCity(one.id);
        assertEquals(List.of("One", "first", 0x80FF0000, a, 17, true),
                List.of(lc.name, lc.desc, lc.color, lc.owner, lc.residents, lc.worldBorder));
        assertEquals(1, l.getCities().size());
        assertEquals(a, l.getClaim(k1).owner);
        assertEquals(one.id, l.getClaim(k1).cityId);
        assertEquals(b, l.getClaim(k2).owner);
        assertEquals(-1, l.getClaim(k2).cityId);
        Building lb = l.getBuilding(bl.id);
        // Capacity 8 was never set on bl; it comes with the HOUSE type.
        assertEquals(List.of(one.id, Building.HOUSE, k1, 8, 3, Building.ST_BUILD, 120, 436, 64, 123_456_789L),
                List.of(lb.cityId, lb.type, lb.chunk, lb.capacity, lb.occupancy, lb.state, lb.progress,
                        lb.totalBlocks, lb.floorY, lb.recruitEnd));
        Road lr = l.getRoad(rd.id);
        assertEquals(List.of(one.id, OW, 3, pts), List.of(lr.cityId, lr.dim, lr.width, lr.points));
        assertTrue(l.hasSeenGuide(b));
        assertFalse(l.hasSeenGuide(a));
        assertEquals(6, l.manualResidents(one.id));

        // Counters continue: the dissolved city's id is not handed out again.
        assertEquals(gone.id + 1, l.createCity("New", "", 0, c).id);
        assertEquals(bl.id + 1, l.addBuilding(one.id, Building.PARKING, k2).id);
        assertEquals(rd.id + 1, l.addRoad(one.id, OW, 2, List.of()).id);

        // A saved counter that is too low is raised past the loaded ids.
        CompoundTag low = d.save(new CompoundTag(), null);
        // Zeroed counters make load work out the next ids from the largest loaded ones.
        low.putInt("NextCityId", 0);
        low.putInt("NextBuildingId", 0);
        low.putInt("NextRoadId", 0);
        CitySimData l2 = CitySimData.load(low);
        assertEquals(one.id + 1, l2.createCity("X", "", 0, c).id);
        assertEquals(bl.id + 1, l2.addBuilding(one.id, Building.PARKING, k2).id);
        assertEquals(rd.id + 1, l2.addRoad(one.id, OW, 2, List.of()).id);

        // A saved price or starting balance of 0 stays 0; only a missing entry falls back to the defaults.
        d.setChunkPrice(0);
        d.setInitialBalance(0);
        CitySimData l3 = CitySimData.load(d.save(new CompoundTag(), null));
        assertEquals(List.of(0L, 0L), List.of(l3.getChunkPrice(), l3.getInitialBalance()));
        // An empty tag falls back to price 1,500 and initial balance 10,000.
        CitySimData l4 = CitySimData.load(new CompoundTag());
        assertEquals(List.of(1_500L, 10_000L), List.of(l4.getChunkPrice(), l4.getInitialBalance()));
    }

    @Test
    void recomputeResidentsCountsManualPlusResidenceOccupancy() {
        CitySimData d = new CitySimData();
        City one = d.createCity("One", "", 0, a), two = d.createCity("Two", "", 0, b);
        int[][] typeOcc = {{Building.RESIDENCE, 1}, {Building.HOUSE, 6}, {Building.ENGINEERING, 4}, {Building.PARKING, 2}};
        // Each building goes in chunk (type, 0), so the four types get four different chunks.
        for (int[] t : typeOcc) d.addBuilding(one.id, t[0], new ChunkKey(OW, t[0], 0)).occupancy = t[1];
        d.addBuilding(two.id, Building.HOUSE, new ChunkKey(OW, 9, 9)).occupancy = 5;

        // setManualResidents recomputes only that city, so city two stays at 0 until
        // recomputeAllResidents runs.
        d.setManualResidents(one.id, 3);
        assertEquals(3 + 1 + 6, one.residents);
        assertEquals(0, two.residents);
        d.setManualResidents(one.id, -4);
        // A manual count of -4 counts as 0, giving 0 + 1 + 6 = 7.
        assertEquals(7, one.residents);
        d.recomputeAllResidents();
        // The total after recomputing is city one's 7 plus the 5 in city two's house, which is 12.
        assertEquals(12, d.totalResidents());
    }
}
