/*
 * Runs building and road jobs end to end. cityWithLand gives Steve money, a city and three
 * assigned chunks, with the map open. Tests then place buildings through map clicks or
 * CreateBuildingPacket, and plan roads through the road screen or CreateRoadPacket. They check
 * server data, balances, placed blocks and the refusal text that send returns. The last test
 * counts in-world lines in the screen dump for the city border and the building blueprint.
 */
package xin.kerong.citysim.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import xin.kerong.citysim.Play;
import xin.kerong.citysim.city.RoadManager;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Claim;
import xin.kerong.citysim.data.Road;

/** 建筑与道路：建造栏、选块确认、修路铺路、世界内线框，以及服务端的各项拒绝。 */
class BuildJobsTest {
    static final String OW = "minecraft:overworld";

    /** Steve's city 建城 on chunks -1..1 of row 0, and the map open; no roads from an earlier world. */
    static int cityWithLand(Play p) throws Exception {
        RoadManager.clearRuntime();
        if (p.run("key ,", "screen").contains("欢迎")) p.run("click 370 186");
        // 100,000 covers the three chunks at 1,500 each plus every build in these tests.
        p.run("/citysim money set Steve 100000");
        p.send(new CreateCityPacket("建城", "", 0));
        int id = p.data().getCityByName("建城").id;
        // Chunks -1, 0 and 1 of row 0 are each bought and then assigned to the new city.
        for (int x = -1; x <= 1; x++) {
            p.send(new BuyLandPacket(OW, x, 0));
            p.send(new AssignCityPacket(OW, x, 0, id));
        }
        return id;
    }

    /**
     * Wraps one road of the given width through packed block points in the overworld.
     */
    static CreateRoadPacket road(int city, int width, long... points) {
        return new CreateRoadPacket(city, OW, List.of(new CreateRoadPacket.RoadSpec(width, points)));
    }

    @Test
    void placeBuildingsFromTheBuildBar(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        int id = cityWithLand(p);
        // This road along z 4 from x -16 to 31 crosses all three city chunks: chunk -1 covers x
        // -16..-1 and chunk 1 covers x 16..31.
        p.send(road(id, 2, Road.pack(-16, 4), Road.pack(31, 4)));
        // The bed at (8, 64, 8) lies in chunk 0, so a residence there gets capacity 1.
        p.run("/setblock 8 64 8 red_bed");
        long before = p.data().getBalance(p.steve());
        // Menu → add building → residence card → chunk 0, one bed counted once → confirm.
        assertTrue(p.run("click 320 180 right", "click 330 209", "click 172 300", "click 330 186", "screen").contains(" 1张床"));
        String s = p.run("click 480 39", "screen");
        Building res = p.data().getBuildingAt(new ChunkKey(OW, 0, 0));
        assertEquals(List.of(Building.RESIDENCE, 1, Building.ST_DONE), List.of(res.type, res.capacity, res.state));
        // A residence costs 100.
        assertEquals(before - 100, p.data().getBalance(p.steve()));
        assertTrue(s.contains("已建造简陋居住所 ×1，花费 100元"), s);
        // Parking on chunk 1 through the banner's confirm, engineering on chunk -1 through the confirm box.
        p.run("click 500 180 right", "click 510 209", "click 388 300", "click 500 186", "click 480 39");
        assertEquals(Building.PARKING, p.data().getBuildingAt(new ChunkKey(OW, 1, 0)).type);
        p.run("click 100 180 right", "click 110 209", "click 316 300", "click 100 186", "click 266 206");
        assertEquals(Building.ENGINEERING, p.data().getBuildingAt(new ChunkKey(OW, -1, 0)).type);
        // The residence's 100 plus 800 for the parking and engineering buildings together.
        assertEquals(before - 900, p.data().getBalance(p.steve()));
        // A house needs its own chunk of city land with more than 4 residents.
        p.send(new BuyLandPacket(OW, 0, 1));
        p.send(new AssignCityPacket(OW, 0, 1, id));
        // Chunk 0, 1 is bought and assigned so the house has a city chunk of its own.
        long h = new ChunkKey(OW, 0, 1).packed();
        assertTrue(p.send(new CreateBuildingPacket(id, 1, OW, new long[]{h})).contains("居民需超过 4 人才能建房子"));
        p.run("/citysim residents 建城 5");
        // Setting residents to 5 passes the rule of more than 4, so the same request now starts
        // recruitment.
        assertTrue(p.send(new CreateBuildingPacket(id, 1, OW, new long[]{h})).contains("建城 的房子开始招募"));
        Building house = p.data().getBuildingAt(new ChunkKey(OW, 0, 1));
        assertEquals(List.of(Building.ST_RECRUIT, 8), List.of(house.state, house.capacity));
        // recruitEnd must lie between game time + 11,996 and game time + 12,000.
        assertEquals(p.host.server.getGameTime() + 12_000 - 2, house.recruitEnd, 2);
    }

    @Test
    void buildingRefusals(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        int id = cityWithLand(p);
        long c0 = new ChunkKey(OW, 0, 0).packed(), c1 = new ChunkKey(OW, 1, 0).packed();
        // Before any road exists, the road-within-one-chunk rule refuses the request.
        assertTrue(p.send(new CreateBuildingPacket(id, 3, OW, new long[]{c0})).contains("一个区块范围内必须有道路"));
        p.send(road(id, 2, Road.pack(-16, 4), Road.pack(31, 4)));
        // Type 0, the residence, needs a bed in every selected chunk.
        assertTrue(p.send(new CreateBuildingPacket(id, 0, OW, new long[]{c0})).contains("每个区块里都要有床"));
        assertTrue(p.send(new CreateBuildingPacket(id, 1, OW, new long[]{c0, c1})).contains("房子只能占一个区块"));
        assertTrue(p.send(new CreateBuildingPacket(id, 1, OW, new long[]{c0})).contains("需要先建一座小型工程部"));
        // Chunk 5, 5 is not land of this city.
        assertTrue(p.send(new CreateBuildingPacket(id, 3, OW, new long[]{new ChunkKey(OW, 5, 5).packed()})).contains("只能建在本城的空领地上"));
        assertTrue(p.send(new CreateBuildingPacket(id + 1, 3, OW, new long[]{c0})).contains("找不到该城市"));
        assertTrue(p.send(new CreateBuildingPacket(id, 3, OW, new long[0])).contains("没有选中任何内容"));
        // Type 7 is sent as well, and the emptiness check after the money refusal shows it built
        // nothing.
        p.send(new CreateBuildingPacket(id, 7, OW, new long[]{c0}));
        p.run("/citysim money set Steve 300");
        // Type 3 costs 200 per chunk, so two chunks need 400 against the 300 available.
        assertTrue(p.send(new CreateBuildingPacket(id, 3, OW, new long[]{c0, c1})).contains("资金不足：需要 400元，余额 300元"));
        assertTrue(p.data().getBuildings().isEmpty());
        p.send(new CreateBuildingPacket(id, 3, OW, new long[]{c0}));
        assertTrue(p.send(new CreateBuildingPacket(id, 3, OW, new long[]{c0})).contains("该区块已有建筑"));
        assertEquals(1, p.data().getBuildings().size());
        // One type-3 building on c0 left 300 - 200 = 100.
        assertEquals(100, p.data().getBalance(p.steve()));
    }

    @Test
    void planAndPaveARoad(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        int id = cityWithLand(p);
        long before = p.data().getBalance(p.steve());
        // Menu → add road starts at the chunk centre (8, 8); a right click pins a corner at x -6; width 3; confirm.
        String s = p.run("click 320 180 right", "click 330 226", "click 100 180 right", "click 123 341", "screen");
        // From x 8 to x -6 is 14 blocks; at width 3 that is 42 cells, priced at 5 each, giving
        // 210.
        assertTrue(s.contains("修路 · 建城") && s.contains("42 格 · 约 210元") && !s.contains("[5,21] 确认"), s);
        s = p.run("click 498 341", "screen");
        Road r = p.data().roadsOfCity(id).get(0);
        // Points are stored as packed block coordinates, with the start first and the pinned
        // corner after it.
        assertEquals(List.of(3, List.of(Road.pack(8, 8), Road.pack(-6, 8))), List.of(r.width, r.points));
        assertEquals(before - 210, p.data().getBalance(p.steve()));
        assertTrue(s.contains("已修建 1 条道路，花费 210元"), s);
        var level = p.host.server.overworld();
        // Paving replaces the ground at y 63. A width-3 road centred on z 8 spans z 7 to 9, and it
        // stops at x 8, leaving grass at x 9.
        assertSame(Blocks.BLACK_CONCRETE.defaultBlockState(), level.getBlockState(new BlockPos(-6, 63, 7)));
        assertSame(Blocks.WHITE_CONCRETE.defaultBlockState(), level.getBlockState(new BlockPos(0, 63, 8)));
        assertSame(Blocks.BLACK_CONCRETE.defaultBlockState(), level.getBlockState(new BlockPos(8, 63, 9)));
        assertSame(Blocks.GRASS_BLOCK.defaultBlockState(), level.getBlockState(new BlockPos(9, 63, 8)));
        // The road's edge cells are registered in RoadManager as well.
        assertTrue(RoadManager.isRoad(OW, -6, 9));
        // Refusals: a diagonal, a segment over 512, a road over 2048 blocks, width 4, one point, 65 points, nothing, no money.
        assertTrue(p.send(road(id, 2, 0, Road.pack(3, 5))).contains("道路每段都必须是直线"));
        // A single segment of 513 is over the 512 limit.
        assertTrue(p.send(road(id, 2, 0, Road.pack(513, 0))).contains("道路过长"));
        // Segments of 500 and 200 make 700 blocks; at width 3 that is 2,100 cells, over 2,048.
        assertTrue(p.send(road(id, 3, 0, Road.pack(500, 0), Road.pack(500, 200))).contains("道路过长"));
        assertTrue(p.send(road(id, 4, 0, Road.pack(5, 0))).contains("道路无效"));
        assertTrue(p.send(road(id, 2, 0)).contains("道路无效"));
        // 65 points, all zero, exceed the point limit.
        assertTrue(p.send(road(id, 2, new long[65])).contains("道路无效"));
        assertTrue(p.send(new CreateRoadPacket(id, OW, List.of())).contains("没有选中任何内容"));
        // Only on Steve's own land: not into someone else's chunk 2, nor by its width into the wild chunk 0, -1.
        p.data().getClaims().put(new ChunkKey(OW, 2, 0), new Claim(UUID.randomUUID(), -1));
        // From x 8 to 40 the road enters chunk 2 (x 32..47), which another player owns.
        assertTrue(p.send(road(id, 2, Road.pack(8, 4), Road.pack(40, 4))).contains("这不是你的土地"));
        assertTrue(p.send(road(id, 2, 0, Road.pack(5, 0))).contains("这不是你的土地"));
        p.run("/citysim money set Steve 10");
        // 5 blocks at width 2 is 10 cells at 5 each, so 50 against a balance of 10.
        assertTrue(p.send(road(id, 2, Road.pack(0, 4), Road.pack(5, 4))).contains("资金不足：需要 50元，余额 10元"));
        // Every refusal left only the first paved road.
        assertEquals(1, p.data().getRoads().size());
    }

    @Test
    void worldBorderAndBlueprintLines(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        int id = cityWithLand(p);
        p.send(road(id, 2, Road.pack(-16, 4), Road.pack(31, 4)));
        p.run("key esc");
        // With the map closed, "lines: 0" means no in-world lines are drawn.
        assertTrue(p.run("screen").contains("lines: 0"));
        // Turning the city's world border on makes lines appear near the city.
        p.send(new UpdateCityPacket(id, "建城", "", 0, true));
        assertFalse(p.run("screen").contains("lines: 0"));
        p.run("/tp 400 64 400");
        assertTrue(p.run("tick 41", "screen").contains("lines: 0"), "no border lines far from the city");
        p.run("/tp 8 64 8");
        // The border is switched off again so any later lines come only from the blueprint.
        p.send(new UpdateCityPacket(id, "建城", "", 0, false));
        // House card, then chunk 0: the blueprint box is drawn until the confirm box is cancelled.
        assertFalse(p.run("key ,", "click 320 180 right", "click 330 209", "click 244 300", "click 330 186", "screen")
                .contains("lines: 0"));
        // Esc cancels the confirm box, and the blueprint lines go with it.
        assertTrue(p.run("key esc", "screen").contains("lines: 0"));
    }
}
