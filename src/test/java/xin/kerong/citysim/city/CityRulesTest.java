/*
 * Checks the rules of RoadManager, HouseTemplate and CityOperations, with a bare MinecraftServer
 * level only for the two template tests. RoadManager keeps a static index per dimension, so each
 * test clears it first and then rebuilds from fixed roads. Queries return a cell packed by
 * Road.pack, or Long.MIN_VALUE when there is none. The house tests read the ordered op list from
 * the template and rely on a later op overwriting an earlier one at the same position.
 */
package xin.kerong.citysim.city;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Road;

/** 城市规则：道路索引与查询、小屋模板、目标村民数。 */
class CityRulesTest {

    private static final String OW = "minecraft:overworld", NETHER = "minecraft:the_nether";
    // Width 3 along x: cells x -30..-18, z -11..-9, all in chunk (-2, -1).
    private static final Road ALONG_X = new Road(1, 1, OW, 3, List.of(Road.pack(-30, -10), Road.pack(-18, -10)));
    // Width 2 along -z: cells x -41..-40, z -50..-30.
    private static final Road ALONG_Z = new Road(2, 1, NETHER, 2, List.of(Road.pack(-40, -30), Road.pack(-40, -50)));

    @TempDir
    Path tempDir;

    @BeforeEach
    void clear() {
        // The road index is static and outlives a test; without this, earlier rebuilds would leak
        // into later assertions.
        RoadManager.clearRuntime();
    }

    @Test
    void rebuildMarksCellsLeaningNegativeAndPerDimension() {
        // rebuild is given a null level here and still indexes the roads from the list alone.
        RoadManager.rebuild(null, List.of(ALONG_X, ALONG_Z));
        for (int z = -11; z <= -9; z++) {
            assertTrue(RoadManager.isRoad(OW, -30, z));
            assertTrue(RoadManager.isRoad(OW, -18, z), "end point included");
        }
        assertFalse(RoadManager.isRoad(OW, -24, -12));
        assertFalse(RoadManager.isRoad(OW, -24, -8));
        assertFalse(RoadManager.isRoad(OW, -31, -10));
        assertFalse(RoadManager.isRoad(OW, -17, -10));
        assertFalse(RoadManager.isRoad(NETHER, -24, -10));

        // An even width cannot be centred, so the extra cell falls on the negative side: x -41 and
        // -40 are road, -39 is not.
        for (int z = -50; z <= -30; z += 10) {
            assertTrue(RoadManager.isRoad(NETHER, -41, z));
            assertTrue(RoadManager.isRoad(NETHER, -40, z));
            assertFalse(RoadManager.isRoad(NETHER, -39, z));
            assertFalse(RoadManager.isRoad(NETHER, -42, z));
        }
        // One cell past the z -50 end point is not road, so the line stops at its end.
        assertFalse(RoadManager.isRoad(NETHER, -40, -51));

        assertTrue(RoadManager.hasAnyRoad(OW));
        assertTrue(RoadManager.hasAnyRoad(NETHER));
        // Only dimensions holding at least one road report true.
        assertFalse(RoadManager.hasAnyRoad("minecraft:the_end"));

        // A rebuild clears dimensions missing from the new list.
        RoadManager.rebuild(null, List.of(ALONG_X));
        assertFalse(RoadManager.hasAnyRoad(NETHER));
    }

    @Test
    void chunkNearRoadCoversThreeByThree() {
        // All of ALONG_X lies in chunk (-2, -1), so chunks x -3..-1, z -2..0 count as near. A
        // chunk two away on either axis does not, and neither does any chunk in another dimension.
        RoadManager.rebuild(null, List.of(ALONG_X));
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                assertTrue(RoadManager.chunkNearRoad(OW, -2 + dx, -1 + dz));
        assertTrue(RoadManager.chunkNearRoad(new ChunkKey(OW, -2, -1)));
        assertFalse(RoadManager.chunkNearRoad(OW, 0, -1));
        assertFalse(RoadManager.chunkNearRoad(OW, -4, -1));
        assertFalse(RoadManager.chunkNearRoad(OW, -2, 1));
        assertFalse(RoadManager.chunkNearRoad(OW, -2, -3));
        assertFalse(RoadManager.chunkNearRoad(NETHER, -2, -1));
    }

    @Test
    void nearestRoadWithinEuclidean32() {
        RoadManager.rebuild(null, List.of(ALONG_X));
        // From (-24, 10) the closest cell is on the road's south edge at z -9, 19 blocks away.
        // From z 23 it is exactly 32 and still found; from z 24 it is 33, and Long.MIN_VALUE means
        // none.
        assertEquals(Road.pack(-24, -9), RoadManager.nearestRoad(OW, -24, 10));
        assertEquals(Road.pack(-24, -9), RoadManager.nearestRoad(OW, -24, 23));
        assertEquals(Long.MIN_VALUE, RoadManager.nearestRoad(OW, -24, 24));
        // 23 blocks off on each axis is 32.5 away.
        assertEquals(Long.MIN_VALUE, RoadManager.nearestRoad(OW, -53, 14));
        assertEquals(Long.MIN_VALUE, RoadManager.nearestRoad(NETHER, -24, -10));
    }

    @Test
    void randomRoadNearSamplesThenFallsBackWithin128() {
        RoadManager.rebuild(null, List.of(ALONG_X));
        // A fixed seed keeps the sampled cell the same on every run.
        RandomSource rnd = RandomSource.create(1);
        long p = RoadManager.randomRoadNear(OW, -24, -10, 4, rnd);
        assertTrue(RoadManager.isRoad(OW, Road.x(p), Road.z(p)));
        // The sample stays inside a square of the given radius, here ±4 on each axis around (-24,
        // -10).
        assertTrue(Math.abs(Road.x(p) + 24) <= 4 && Math.abs(Road.z(p) + 10) <= 4);

        // Too far for sampling, but within 128: the fallback returns some road cell.
        long f = RoadManager.randomRoadNear(OW, -24, 100, 2, rnd);
        // From z 100 the road edge is 109 away, which is inside 128, so a cell still comes back
        // although no road lies within radius 2.
        assertTrue(f != Long.MIN_VALUE && RoadManager.isRoad(OW, Road.x(f), Road.z(f)));

        // From x 200 the nearest road end at x -18 is 218 away, beyond 128, so nothing is
        // returned; a dimension without roads also returns none.
        assertEquals(Long.MIN_VALUE, RoadManager.randomRoadNear(OW, 200, -10, 8, rnd));
        assertEquals(Long.MIN_VALUE, RoadManager.randomRoadNear(NETHER, -24, -10, 8, rnd));
    }

    @Test
    void houseTemplateLayoutOnFlatGround() throws Exception {
        ServerLevel level = new MinecraftServer(tempDir).overworld();
        int fy = HouseTemplate.floorYOf(level, 0, 0);
        // On this flat world the floor for chunk (0, 0) is y 64, and its template has 436 ops.
        assertEquals(64, fy);
        List<HouseTemplate.Op> ops = HouseTemplate.generate(level, 0, 0);
        assertEquals(436, ops.size());

        // Later ops overwrite earlier ones at the same position.
        Map<BlockPos, HouseTemplate.Op> last = new HashMap<>();
        // The loop keeps the index of the last op at each door half, which sits at the chunk's
        // centre x 8 on the south wall z 11.
        int lowerIdx = -1, upperIdx = -1;
        for (int i = 0; i < ops.size(); i++) {
            HouseTemplate.Op op = ops.get(i);
            last.put(op.pos(), op);
            if (op.pos().equals(new BlockPos(8, fy + 1, 11))) lowerIdx = i;
            if (op.pos().equals(new BlockPos(8, fy + 2, 11))) upperIdx = i;
        }
        BlockState door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        assertSame(door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), ops.get(lowerIdx).state());
        assertSame(door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), ops.get(upperIdx).state());
        // The lower door half must be placed before the upper one.
        assertTrue(lowerIdx < upperIdx);

        // The four corner posts at x 4 and 12, z 5 and 11 are oak logs on all three wall rows,
        // fy+1 to fy+3.
        for (int y = fy + 1; y <= fy + 3; y++)
            for (int x : new int[]{4, 12})
                for (int z : new int[]{5, 11})
                    assertSame(Blocks.OAK_LOG.defaultBlockState(), last.get(new BlockPos(x, y, z)).state());
        // The roof at fy+4 covers the whole 9 by 7 footprint, x 4..12 and z 5..11, with real
        // blocks rather than clear-only ops.
        for (int x = 4; x <= 12; x++)
            for (int z = 5; z <= 11; z++) {
                HouseTemplate.Op roof = last.get(new BlockPos(x, fy + 4, z));
                assertSame(Blocks.DARK_OAK_PLANKS.defaultBlockState(), roof.state());
                assertFalse(roof.clearOnly());
            }
        // Every op strictly inside the walls and between floor and roof only clears to air.
        for (HouseTemplate.Op op : ops) {
            BlockPos q = op.pos();
            boolean inside = q.getX() > 4 && q.getX() < 12 && q.getZ() > 5 && q.getZ() < 11
                    && q.getY() > fy && q.getY() < fy + 4;
            if (inside) assertTrue(op.clearOnly() && op.state().isAir(), "interior at " + q);
        }
    }

    @Test
    void houseFloorIsClampedUnderBuildLimit() throws Exception {
        ServerLevel level = new MinecraftServer(tempDir).overworld();
        // A block high up in column (8, 8) pushes the surface near the top of the world, which
        // forces the floor to be clamped.
        level.setBlockAndUpdate(new BlockPos(8, 318, 8), Blocks.STONE.defaultBlockState());
        int fy = HouseTemplate.floorYOf(level, 0, 0);
        // The floor is clamped to the maximum build height minus H minus 2, and the highest op
        // then sits at fy + 5, still below the limit.
        assertEquals(level.getMaxBuildHeight() - HouseTemplate.H - 2, fy);
        List<HouseTemplate.Op> ops = HouseTemplate.generate(level, 0, 0);
        int maxY = ops.stream().mapToInt(o -> o.pos().getY()).max().orElseThrow();
        assertEquals(fy + 5, maxY);
        assertTrue(maxY < level.getMaxBuildHeight());
        // Passing the clamped floor back yields the same layout.
        assertEquals(ops, HouseTemplate.generate(level, 0, 0, fy));
    }

    @Test
    void targetVillagersHalvesThenSlowsAndCaps() {
        // Each pair is residents and the expected villager count. Up to 21 the target is half,
        // rounded up (3 → 2, 21 → 11). It then grows more slowly (30 → 12, 113 → 24) and reaches
        // its cap of 25 at 114. Zero and negative residents give 0.
        int[][] cases = {{-5, 0}, {0, 0}, {1, 1}, {3, 2}, {20, 10}, {21, 11}, {30, 12}, {113, 24}, {114, 25}, {1000, 25}};
        for (int[] c : cases) assertEquals(c[1], CityOperations.targetVillagers(c[0]), "residents " + c[0]);
    }
}
