/*
 * Follows one house from order to completion through the example host. The city first gets land, a
 * road and an engineering building, and the house then recruits until /citysim buildnow puts it
 * into the build state. The test watches the builder villagers, saves mid-build, and reopens the
 * world in a separate JVM to read the progress percentage off the screen. It then ticks the first
 * Play until the house is done and checks blocks at fixed positions. The Building object is
 * fetched once and read directly, so its fields change as the server ticks.
 */
package xin.kerong.citysim.city;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import xin.kerong.citysim.Play;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.AssignCityPacket;
import xin.kerong.citysim.network.BuyLandPacket;
import xin.kerong.citysim.network.CreateBuildingPacket;
import xin.kerong.citysim.network.CreateCityPacket;
import xin.kerong.citysim.network.CreateRoadPacket;

/** 房子：招募期、立即开工、四名工人逐块建成 9×7 小屋后离开，8 张床位；存档后在新的游戏中重开，建设照常推进。 */
class HouseTest {
    static final String OW = "minecraft:overworld";

    @Test
    void houseRecruitsThenBuildersPutItUpBlockByBlock(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        // Money is raised first so that no purchase below runs short.
        p.run("/citysim money set Steve 100000");
        p.send(new CreateCityPacket("房城", "", 0));
        int id = p.data().getCityByName("房城").id;
        for (int x = 0; x <= 1; x++) {
            p.send(new BuyLandPacket(OW, x, 0));
            p.send(new AssignCityPacket(OW, x, 0, id));
        }
        // A width-2 road along z 2 crosses both chunks from x 0 to 31.
        p.send(new CreateRoadPacket(id, OW, List.of(new CreateRoadPacket.RoadSpec(2, new long[]{Road.pack(0, 2), Road.pack(31, 2)}))));
        p.send(new CreateBuildingPacket(id, Building.ENGINEERING, OW, new long[]{new ChunkKey(OW, 0, 0).packed()}));
        p.run("/citysim residents 房城 5");
        p.send(new CreateBuildingPacket(id, Building.HOUSE, OW, new long[]{new ChunkKey(OW, 1, 0).packed()}));
        Building house = p.data().getBuildingAt(new ChunkKey(OW, 1, 0));
        ServerLevel level = p.host.server.overworld();
        // 200 ticks on their own leave the house recruiting.
        p.run("tick 200");
        assertEquals(Building.ST_RECRUIT, house.state);
        // buildnow reports exactly one recruiting house started.
        assertTrue(p.run("/citysim buildnow").contains("已让 1 栋招募中的房子立即开工"));
        p.run("tick 40");
        assertEquals(Building.ST_BUILD, house.state);
        // Flat ground gives floor y 64, and the block total equals the 436 ops of the template.
        assertEquals(List.of(64, 436), List.of(house.floorY, house.totalBlocks));
        // Builders are found by their shared tag; each also carries citysim:b:<house id> and has
        // its AI turned off.
        List<Villager> builders = level.getEntities(EntityType.VILLAGER, v -> v.getTags().contains("citysim:builder"));
        assertEquals(4, builders.size());
        assertTrue(builders.stream().allMatch(v -> v.isNoAi() && v.getTags().contains("citysim:b:" + house.id)));
        p.run("tick 400");
        // After 400 more ticks some blocks are placed and at least one builder has swung.
        assertTrue(house.progress > 0 && builders.stream().anyMatch(v -> v.swings > 0));
        // These inputs produce the screen text that buildPercent reads.
        String saved = p.run("key ,", "click 370 186", "screen");
        // Saved at a game time that is not a multiple of 5 and reopened in a new game: building goes on.
        assertNotEquals(0, level.getGameTime() % 5);
        p.run("quit");
        // A separate java process runs the example host's main on the same folder with the same
        // class path and reads its commands from stdin; stderr is discarded.
        Process game = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), "host.ExampleHost", dir.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        game.getOutputStream().write("tick 600\nkey ,\nclick 370 186\nscreen\nquit\n".getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        String reopened = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Progress must have risen after 600 ticks in the reopened game.
        assertTrue(buildPercent(reopened) > buildPercent(saved), reopened);
        // Runs up to 30 × 500 ticks, stopping as soon as the house is done.
        for (int i = 0; i < 30 && house.state != Building.ST_DONE; i++) p.run("tick 500");
        assertEquals(Building.ST_DONE, house.state);
        // A finished house offers 8 beds, none taken yet, and every builder villager has left.
        assertEquals(List.of(8, 0), List.of(house.capacity, house.occupancy));
        assertTrue(level.getEntities(EntityType.VILLAGER, v -> true).isEmpty());
        // Chunk (1, 0): centre (24, 8), so the house spans x 20..28, z 5..11 on floor y 64.
        var door = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, net.minecraft.core.Direction.SOUTH);
        assertSame(door.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), level.getBlockState(new BlockPos(24, 65, 11)));
        assertSame(door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), level.getBlockState(new BlockPos(24, 66, 11)));
        assertSame(Blocks.OAK_LOG.defaultBlockState(), level.getBlockState(new BlockPos(20, 67, 5)));
        assertSame(Blocks.GLASS.defaultBlockState(), level.getBlockState(new BlockPos(22, 66, 5)));
        assertSame(Blocks.DARK_OAK_PLANKS.defaultBlockState(), level.getBlockState(new BlockPos(28, 68, 11)));
        // Two blocks below the floor at a corner is cobblestone.
        assertSame(Blocks.COBBLESTONE.defaultBlockState(), level.getBlockState(new BlockPos(20, 62, 5)));
        // The interior above the floor is air.
        assertTrue(level.getBlockState(new BlockPos(24, 66, 8)).isAir());
    }

    /**
     * Reads the first 建造中 N% figure in a screen dump, and fails with the whole dump if there is
     * none.
     */
    static int buildPercent(String screen) {
        Matcher m = Pattern.compile("建造中 (\\d+)%").matcher(screen);
        assertTrue(m.find(), screen);
        return Integer.parseInt(m.group(1));
    }
}
