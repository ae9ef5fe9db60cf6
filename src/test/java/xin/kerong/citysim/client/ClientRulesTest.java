/*
 * Tests client logic that runs without a game: MapCamera projection, the RoadPlanner editing
 * state, hex colour parsing in GuiUtil, and how ClientCityData indexes a SyncPacket. Cameras use a
 * 640 by 360 screen centred on block (100, 200), and the screen centre maps back to that point.
 * The planner is driven through begin, cursor updates, pins, stashes and drags, and its public
 * lists are read directly. ClientCityData is static, and the last packet applied in its test
 * empties it.
 */
package xin.kerong.citysim.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import xin.kerong.citysim.client.gui.GuiUtil;
import xin.kerong.citysim.client.gui.RoadPlanner;
import xin.kerong.citysim.client.map.MapCamera;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.SyncPacket;

/** 客户端规则：地图投影、道路规划、颜色解析、同步数据缓存。 */
class ClientRulesTest {

    private static final String OW = "minecraft:overworld", NETHER = "minecraft:the_nether";

    /**
     * setup runs last, after the centre and angles have been set.
     */
    private static MapCamera camera(float pitch, float yaw) {
        MapCamera cam = new MapCamera();
        cam.cbx = 100;
        cam.cbz = 200;
        cam.pitch = pitch;
        cam.yaw = yaw;
        cam.setup(640, 360);
        return cam;
    }

    @Test
    void unprojectInvertsProject() {
        // The points lie on and off block corners. They are checked under 3 pitches and 3 yaws, 36
        // round trips in all, each to within 0.01 block.
        double[][] pts = {{100, 200}, {108, 195}, {93, 206}, {104.5, 211.25}};
        for (float pitch : new float[]{90, 60, 30})
            for (float yaw : new float[]{0f, 0.3f, 2.0f}) {
                MapCamera cam = camera(pitch, yaw);
                for (double[] p : pts) {
                    float[] s = cam.project(p[0], p[1]);
                    double[] w = cam.unproject(s[0], s[1]);
                    String at = "pitch " + pitch + " yaw " + yaw + " point " + p[0] + "," + p[1];
                    assertEquals(p[0], w[0], 1e-2, at);
                    assertEquals(p[1], w[1], 1e-2, at);
                }
            }
    }

    @Test
    void defaultViewIsNorthUp() {
        MapCamera cam = new MapCamera();
        cam.cbx = 100;
        cam.cbz = 200;
        cam.setup(640, 360);
        float[] c = cam.project(100, 200);
        // With pitch and yaw left at their defaults the map shows north up: larger z goes down the
        // screen and larger x goes right.
        assertTrue(cam.project(100, 216)[1] > c[1], "south is lower on screen");
        assertTrue(cam.project(116, 200)[0] > c[0], "east is to the right");
        double[] f = cam.unproject(320, 180);
        assertEquals(100, f[0], 1e-3);
        assertEquals(200, f[1], 1e-3);
    }

    @Test
    void roadPlannerCursorPinAndStash() {
        RoadPlanner rp = new RoadPlanner();
        rp.begin(1, OW, 0, 0);
        // The cursor snaps to the axis with the larger offset from the last node, so (3, 5)
        // becomes (0, 5). An equal offset, as in (-5, 5), keeps x.
        rp.updateCursor(3, 5);
        assertEquals(List.of(0, 5), List.of(rp.tempX, rp.tempZ));
        rp.updateCursor(-5, 5);
        assertEquals(List.of(-5, 0), List.of(rp.tempX, rp.tempZ), "tie goes to x");

        rp.updateCursor(0, 0);
        // Pinning at zero length adds nothing, and a line with only one point cannot be stashed.
        rp.pinNode();
        assertEquals(1, rp.points.size(), "zero-length node not added");
        assertFalse(rp.stashCurrent(), "one effective point");
        assertTrue(rp.finished.isEmpty());

        rp.updateCursor(6, 1);
        rp.pinNode();
        // (6, 1) snaps to (6, 0), and the second pin at the same spot is ignored.
        rp.pinNode();
        assertEquals(List.of(Road.pack(0, 0), Road.pack(6, 0)), rp.points);
        rp.updateCursor(6, -4);
        // Stashing keeps the unpinned cursor as the line's last point. The new line then starts
        // from the last pinned node, not from the cursor.
        assertTrue(rp.stashCurrent());
        assertArrayEquals(new long[]{Road.pack(0, 0), Road.pack(6, 0), Road.pack(6, -4)}, rp.finished.get(0));
        assertEquals(List.of(Road.pack(6, 0)), rp.points, "restarts from the last pinned node");
    }

    @Test
    void roadPlannerTotalsAndDrag() {
        RoadPlanner rp = new RoadPlanner();
        rp.begin(1, OW, 0, 0);
        rp.width = 2;
        rp.updateCursor(5, 0);
        // The total is length times width: 5 × 2 = 10, then the stashed 5 plus the new 3 gives 8 ×
        // 2 = 16.
        assertEquals(10, rp.totalBlocks());
        rp.pinNode();
        rp.stashCurrent();
        rp.updateCursor(5, -3);
        assertEquals(10 + 6, rp.totalBlocks());
        rp.width = 3;
        assertEquals((5 + 3) * 3, rp.totalBlocks(), "width applies to stashed lines too");

        // Dragged in 1 px steps, the plan follows the ground under the pointer: 32 px right and
        // 16 px up is 2 blocks east and 1 north from above at 16 px a block; in a turned, tilted
        // view it moves as far as the ground point under the pointer does.
        int x = 5, z = 0, tx = 5, tz = -3;
        for (MapCamera cam : new MapCamera[]{camera(90, 0), camera(50, 2.0f)}) {
            // a and b are the ground points under the drag's start pixel and end pixel.
            double[] a = cam.unproject(320, 180), b = cam.unproject(352, 164);
            int dx = (int) Math.round(b[0] - a[0]), dz = (int) Math.round(b[1] - a[1]);
            if (cam.pitch == 90) assertEquals(List.of(2, -1), List.of(dx, dz));
            rp.beginMove(320, 180);
            // The drag moves in 32 one-pixel steps to the right while rising by half a pixel per
            // step.
            for (int i = 1; i <= 32; i++) rp.dragMove(320 + i, 180 - i / 2.0, cam, 1.0);
            rp.endMove();
            // The pinned node and the cursor move together by the rounded ground offset, while the
            // stashed line stays where it was.
            x += dx; z += dz; tx += dx; tz += dz;
            assertEquals(List.of(Road.pack(x, z)), rp.points);
            assertEquals(List.of(tx, tz), List.of(rp.tempX, rp.tempZ));
        }
        assertArrayEquals(new long[]{Road.pack(0, 0), Road.pack(5, 0)}, rp.finished.get(0));
        // A drag after endMove changes nothing.
        rp.dragMove(400, 400, camera(90, 0), 1.0);
        assertEquals(List.of(Road.pack(x, z)), rp.points);
    }

    @Test
    void hexColorParsing() {
        // A # or 0x prefix, surrounding spaces and lower case are all accepted. Six digits get
        // full alpha; eight keep their own.
        assertEquals(0xFF22D3EE, GuiUtil.parseHexColor("#22D3EE"));
        assertEquals(0xFF22D3EE, GuiUtil.parseHexColor(" 22d3ee "));
        assertEquals(0xFF22D3EE, GuiUtil.parseHexColor("0x22d3ee"));
        assertEquals(0x80FF0000, GuiUtil.parseHexColor("#80FF0000"));
        // Empty input, wrong lengths and non-hex digits all give null.
        for (String bad : new String[]{"", "#", "22D3E", "22D3EE0", "22D3EE000", "GG0000"})
            assertNull(GuiUtil.parseHexColor(bad), bad);
        // toHex drops the alpha and pads to six upper-case digits.
        assertEquals("22D3EE", GuiUtil.toHex(0x8022D3EE));
        assertEquals("00000A", GuiUtil.toHex(0xFF00000A));
    }

    @Test
    void applySyncPacketIndexesClaimsRoadsAndOwners() {
        UUID self = new UUID(1, 1);
        var cities = List.of(
                new SyncPacket.CityEntry(3, "C", "", 0, 1, 1, 0, false),
                new SyncPacket.CityEntry(2, "B", "", 0, 2, 2, 0, false),
                new SyncPacket.CityEntry(1, "A", "", 0, 1, 1, 0, false));
        long k = new ChunkKey(OW, -1, -2).packed();
        // Claims are sent per dimension as parallel arrays: packed chunk keys, two long arrays
        // that together give the owner UUID, and city ids. Here 1 and 1 rebuild the owner as self,
        // and city id -1 leaves the chunk without a city.
        var claims = List.of(
                new SyncPacket.DimClaims(OW, new long[]{k, new ChunkKey(OW, 4, 5).packed()},
                        new long[]{1, 1}, new long[]{1, 1}, new int[]{1, -1}),
                new SyncPacket.DimClaims(NETHER, new long[]{k}, new long[]{2}, new long[]{2}, new int[]{2}));
        // Width 2 along z at x -48 leans to x -49..-48: chunks x -4..-3, z -2..-1.
        var roads = List.of(new SyncPacket.RoadEntry(1, 1, OW, 2, new long[]{Road.pack(-48, -20), Road.pack(-48, -5)}));
        ClientCityData.apply(new SyncPacket(0, 0, 0, cities, claims, List.of(), List.of(), roads, false));

        assertEquals(self, ClientCityData.CLAIMS.get(new ChunkKey(OW, -1, -2)).owner());
        assertEquals(1, ClientCityData.cityAt(new ChunkKey(OW, -1, -2)).id());
        // The same packed key in the nether maps to a different city, so lookups are made per
        // dimension.
        assertEquals(2, ClientCityData.cityAt(new ChunkKey(NETHER, -1, -2)).id());
        assertNull(ClientCityData.cityAt(new ChunkKey(OW, 4, 5)));
        assertNull(ClientCityData.cityAt(new ChunkKey(OW, 0, 0)));

        // The road's chunks, x -4..-3 and z -2..-1, widen by one chunk each way to x -5..-2 and z
        // -3..0.
        for (int[] c : new int[][]{{-3, -1}, {-4, -2}, {-5, -1}, {-2, 0}, {-3, -3}})
            assertTrue(ClientCityData.chunkNearRoad(new ChunkKey(OW, c[0], c[1])), c[0] + "," + c[1]);
        for (int[] c : new int[][]{{-1, -1}, {-6, -2}, {-3, 1}, {-3, -4}, {10, -1}})
            assertFalse(ClientCityData.chunkNearRoad(new ChunkKey(OW, c[0], c[1])), c[0] + "," + c[1]);
        assertFalse(ClientCityData.chunkNearRoad(new ChunkKey(NETHER, -3, -1)));

        ClientCityData.selfId = self;
        // Cities owned by selfId come back as 1 then 3, although the packet listed 3 first. With
        // no selfId every city counts as another player's.
        assertEquals(List.of(1, 3), ClientCityData.myCities().stream().map(ClientCityData.CityView::id).toList());
        assertEquals(List.of(2), ClientCityData.otherCities().stream().map(ClientCityData.CityView::id).toList());
        ClientCityData.selfId = null;
        assertTrue(ClientCityData.myCities().isEmpty());
        assertEquals(3, ClientCityData.otherCities().size());

        // A new packet replaces everything.
        ClientCityData.apply(new SyncPacket(0, 0, 0, List.of(), List.of(), List.of(), List.of(), List.of(), false));
        assertNull(ClientCityData.cityAt(new ChunkKey(OW, -1, -2)));
        assertFalse(ClientCityData.chunkNearRoad(new ChunkKey(OW, -3, -1)));
    }
}
