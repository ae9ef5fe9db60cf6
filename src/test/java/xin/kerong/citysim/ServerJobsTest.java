/*
 * Drives a whole mod session through Play and the example host. Each test builds a fresh world in
 * a temporary folder, sends client payloads or types commands, then checks both the server's
 * CitySimData and the ClientCityData mirror that the sync fills. The last test quits and opens a
 * second Play on the same folder, then compares what was read back with what was written, so a
 * field that is not saved shows up there as a mismatch.
 */
package xin.kerong.citysim;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.KeyMapping;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import xin.kerong.citysim.city.RoadManager;
import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.client.KeyBindings;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.City;
import xin.kerong.citysim.data.CitySimData;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.AssignCityPacket;
import xin.kerong.citysim.network.BuyLandPacket;
import xin.kerong.citysim.network.CreateCityPacket;
import xin.kerong.citysim.network.GuideSeenPacket;
import xin.kerong.citysim.network.UpdateCityPacket;

/** 加载、同步、管理员命令、存档读档：经示例宿主走完整流程。 */
class ServerJobsTest {
    static final String OW = "minecraft:overworld";

    @Test
    void modLoadsWithPayloadsCommandsAndKey(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        assertInstanceOf(CitySim.class, p.host.mod);
        // Two payload types go to the client and nine to the server, and every server-bound one
        // must carry protocol version "3"; adding or removing a payload changes these counts.
        assertEquals(2, PayloadRegistrar.TO_CLIENT.size());
        assertEquals(9, PayloadRegistrar.TO_SERVER.size());
        PayloadRegistrar.TO_SERVER.values().forEach(r -> assertEquals("3", r.version()));
        // The map key must be the only key mapping registered.
        assertEquals(List.of(KeyBindings.OPEN_MAP), KeyMapping.REGISTERED);
        assertTrue(p.run("/citysim info").contains("[chat] ===== 城市模拟 · 信息 ====="));
    }

    @Test
    void syncOnJoinAndDimensionChange(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        // A new player starts with 10,000 and has not seen the guide. Buying one chunk and
        // founding a city leave 8,500, and savedWithTheWorld shows that founding is free, so the
        // chunk cost 1,500 here.
        assertEquals(10_000, ClientCityData.balance);
        assertEquals(OW, ClientCityData.currentDim);
        assertFalse(ClientCityData.guideSeen);
        p.send(new BuyLandPacket(OW, 2, -3));
        p.send(new CreateCityPacket("北港", "港口", 0x123456));
        assertEquals(8_500, ClientCityData.balance);
        assertEquals(1, ClientCityData.myTotalChunks);
        assertEquals("Steve", ClientCityData.nameOf(p.steve()));
        // Switching dimension resyncs the client. The claim view is kept per dimension and is
        // empty in the nether, while the city list stays. Returning to the overworld brings the
        // claim back with its owner.
        p.run("dim minecraft:the_nether");
        assertEquals("minecraft:the_nether", ClientCityData.currentDim);
        assertTrue(ClientCityData.CLAIMS.isEmpty());
        assertEquals(1, ClientCityData.CITIES.size());
        p.run("dim minecraft:overworld");
        assertEquals(p.steve(), ClientCityData.CLAIMS.get(new ChunkKey(OW, 2, -3)).owner());
    }

    @Test
    void operatorCommands(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        p.send(new CreateCityPacket("Alpha", "", 0));
        // Setting the initial fund also moves this player's balance straight to 20,000.
        String out = p.run("/citysim setinitial 20000");
        assertEquals(20_000, ClientCityData.balance);
        // Expected sums: 20,000 + 500 = 20,500, shown as 2.05万元, then 20,500 − 20,000 = 500.
        // buildnow finds no recruiting house because none was placed.
        out += p.run("/citysim setprice 2000", "/citysim money give Steve 500",
                "/citysim money take Steve 20000", "/citysim residents Alpha 7", "/citysim buildnow",
                "/citysim buildnow alpha", "/citysim info");
        assertTrue(out.contains("[chat] 初始资金已设为 2万元"), out);
        assertTrue(out.contains("[chat] 已给 Steve 增加 500元，当前余额 2.05万元"), out);
        assertTrue(out.contains("[chat] 已从 Steve 扣除 2万元，当前余额 500元"), out);
        assertTrue(out.contains("[chat] 已将 Alpha 的居民数设为 7"), out);
        assertTrue(out.contains("[chat] 已让 0 栋招募中的房子立即开工"), out);
        assertTrue(out.contains("[chat] 区块价格：2,000元/块"), out);
        assertTrue(out.contains("[chat] 居民总数：7"), out);
        assertEquals(2000, ClientCityData.chunkPrice);
        assertEquals(500, ClientCityData.balance);
        // The road is added to the data and indexed by hand, so the later delete can be seen
        // clearing it from RoadManager.
        p.data().addRoad(p.data().getCityByName("Alpha").id, OW, 2, List.of(Road.pack(0, 0), Road.pack(5, 0)));
        p.data().rebuildRoadIndex(p.host.server);
        // Each line takes a different failure path: an unknown city twice (residents and
        // buildnow), an unknown player, a negative price rejected by the argument parser, and an
        // unknown subcommand. The delete uses ALPHA to show that city names match regardless of
        // case.
        out = p.run("/citysim money set Steve 42", "/citysim residents Nowhere 3", "/citysim buildnow Nowhere",
                "/citysim money give Nobody 5", "/citysim setprice -1", "/citysim nosuch", "/citysim deletecity ALPHA");
        assertEquals(42, p.data().getBalance(p.steve()));
        assertTrue(out.contains("[chat] 找不到城市：Nowhere\n[chat] 找不到城市：Nowhere"), out);
        assertTrue(out.contains("[chat] No player was found"), out);
        assertTrue(out.contains("[chat] Long must not be less than 0, found -1"), out);
        assertTrue(out.contains("[chat] Unknown or incomplete command"), out);
        assertTrue(out.contains("[chat] 已删除城市：Alpha"), out);
        assertTrue(p.data().getCities().isEmpty());
        // Deleting the city also drops its road from the index.
        assertFalse(RoadManager.chunkNearRoad(OW, 0, 0));
        // Below permission level 2 the whole tree is hidden.
        assertEquals("[chat] Unknown or incomplete command\n", p.as(1, "citysim setprice 5"));
        assertEquals(2000, p.data().getChunkPrice());
    }

    @Test
    void savedWithTheWorld(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        // The price is 1,800 per chunk and the start is 9,000, so after one purchase the reopened
        // data must hold 9,000 − 1,800 = 7,200; founding, assigning and updating cost nothing.
        p.run("/citysim setprice 1800", "/citysim setinitial 9000", "tick 20");
        p.send(new BuyLandPacket(OW, 0, 0));
        p.send(new CreateCityPacket("Beta", "desc", 0x00FF00));
        int id = p.data().getCityByName("Beta").id;
        p.send(new AssignCityPacket(OW, 0, 0, id));
        p.send(new UpdateCityPacket(id, "Beta", "desc2", 0x0000FF, true));
        p.send(new GuideSeenPacket());
        CitySimData d = p.data();
        d.addRoad(id, OW, 3, List.of(Road.pack(-5, 4), Road.pack(10, 4)));
        Building b = d.addBuilding(id, Building.PARKING, new ChunkKey(OW, 0, 0));
        d.setManualResidents(id, 3);
        long time = p.host.server.getGameTime();
        p.run("quit");

        // A second Play on the same folder loads what the first saved on quit; assertNotSame shows
        // the data object was read back, not reused.
        Play q = new Play(dir);
        CitySimData e = q.data();
        assertNotSame(d, e);
        assertEquals(1800, e.getChunkPrice());
        assertEquals(9000, e.getInitialBalance());
        assertEquals(7200, e.getBalance(q.steve()));
        City c = e.getCity(id);
        // The colour was sent as 0x0000FF and comes back as 0xFF0000FF, so it is stored with full
        // alpha. The owner is the player who founded the city.
        assertEquals(List.of("Beta", "desc2", 0xFF0000FF, q.steve(), true, 3),
                List.of(c.name, c.desc, c.color, c.owner, c.worldBorder, c.residents));
        assertEquals(id, e.getClaim(new ChunkKey(OW, 0, 0)).cityId);
        assertEquals(Building.PARKING, e.getBuilding(b.id).type);
        assertEquals(List.of(Road.pack(-5, 4), Road.pack(10, 4)), e.roadsOfCity(id).get(0).points);
        assertTrue(e.hasSeenGuide(q.steve()));
        // The reopened server indexes the saved road on its first pass.
        q.run("tick 20");
        assertTrue(RoadManager.chunkNearRoad(OW, 0, 0));
        // Game time carries over and does not drop below the value it had before quitting.
        assertTrue(q.host.server.getGameTime() >= time);
        assertTrue(ClientCityData.guideSeen);
    }
}
