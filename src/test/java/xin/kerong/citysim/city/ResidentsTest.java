/*
 * Runs residents end to end on the example host. A residence with a bed draws an occupant, the
 * city's resident count and its client view follow, and villagers tagged for the city spawn and
 * walk toward the road. The test then raises and lowers the resident count with the operator
 * command to check the bounds on the villager crowd, and dissolves the city to see every villager
 * removed. A second test checks that a residence keeps its bed count while its chunk is far from
 * any player.
 */
package xin.kerong.citysim.city;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;

import xin.kerong.citysim.Play;
import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.City;
import xin.kerong.citysim.data.Road;
import xin.kerong.citysim.network.AssignCityPacket;
import xin.kerong.citysim.network.BuyLandPacket;
import xin.kerong.citysim.network.CreateBuildingPacket;
import xin.kerong.citysim.network.CreateCityPacket;
import xin.kerong.citysim.network.CreateRoadPacket;
import xin.kerong.citysim.network.DissolveCityPacket;

/** 居民：完工住宅吸引入住、城市居民数重算、村民沿路生成与行走、数量滞回上限、城市解散后清理。 */
class ResidentsTest {
    static final String OW = "minecraft:overworld";

    @Test
    void residentsMoveInAndVillagersWalkTheRoads(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        p.send(new CreateCityPacket("民城", "", 0));
        int id = p.data().getCityByName("民城").id;
        // Four chunks are bought but only chunk (0, 0) joins the city; the road runs through all
        // of them at z 1..2.
        for (int x = -2; x <= 1; x++) p.send(new BuyLandPacket(OW, x, 0));
        p.send(new AssignCityPacket(OW, 0, 0, id));
        p.send(new CreateRoadPacket(id, OW, List.of(new CreateRoadPacket.RoadSpec(2, new long[]{Road.pack(-20, 2), Road.pack(30, 2)}))));
        // One bed in chunk (0, 0) gives the residence room for a single occupant.
        p.run("/setblock 8 64 8 red_bed");
        p.send(new CreateBuildingPacket(id, Building.RESIDENCE, OW, new long[]{new ChunkKey(OW, 0, 0).packed()}));
        Building home = p.data().getBuildingAt(new ChunkKey(OW, 0, 0));
        City city = p.data().getCity(id);
        ServerLevel level = p.host.server.overworld();
        // Ticks run in steps of 1000 until the first occupant arrives, for at most 100 steps.
        for (int i = 0; i < 100 && home.occupancy == 0; i++) p.run("tick 1000");
        assertEquals(1, home.occupancy);
        assertEquals(1, city.residents);
        assertEquals(1, ClientCityData.CITIES.get(id).residents());
        p.run("tick 200");
        // Exactly one villager carries this city's tag.
        List<Villager> mine = level.getEntities(EntityType.VILLAGER, v -> v.getTags().contains("citysim:c:" + id));
        assertEquals(1, mine.size());
        Villager v = mine.get(0);
        assertTrue(v.getTags().contains("citysim:res") && v.isPersistenceRequired());
        for (int i = 0; i < 20 && !v.getNavigation().isDone(); i++) p.run("tick 20");
        // z 2.5 is the middle of the road's z 2 row; a villager within a block of it, or standing
        // on any road cell, passes.
        assertTrue(Math.abs(v.getZ() - 2.5) < 1 || RoadManager.isRoad(OW, (int) Math.floor(v.getX()), (int) Math.floor(v.getZ())),
                "the resident walks onto the road");
        // More residents raise the target, at most one newcomer per 100 ticks and at most 10 in one chunk.
        p.run("/citysim residents 民城 40", "tick 2500");
        int crowd = level.getEntities(EntityType.VILLAGER, e -> true).size();
        // The bound adds the one occupant to the manual count, 40 + 1, and more than five
        // villagers must have arrived within 2,500 ticks.
        assertTrue(crowd > 5 && crowd <= CityOperations.targetVillagers(41), "crowd " + crowd);
        // Fewer residents: villagers leave one per pass until target + 4 remain.
        p.run("/citysim residents 民城 0", "tick 2500");
        // With 0 + 1 residents the target is 1, so exactly 1 + 4 = 5 villagers stay.
        assertEquals(CityOperations.targetVillagers(1) + 4, level.getEntities(EntityType.VILLAGER, e -> true).size());
        p.send(new DissolveCityPacket(id));
        p.run("tick 200");
        // Dissolving the city clears all its villagers within 200 ticks.
        assertTrue(level.getEntities(EntityType.VILLAGER, e -> true).isEmpty());
    }

    @Test
    void aResidenceKeepsItsBedsWhileNobodyIsNear(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        p.send(new CreateCityPacket("空城", "", 0));
        int id = p.data().getCityByName("空城").id;
        p.send(new BuyLandPacket(OW, 0, 0));
        p.send(new AssignCityPacket(OW, 0, 0, id));
        p.send(new CreateRoadPacket(id, OW, List.of(new CreateRoadPacket.RoadSpec(2, new long[]{Road.pack(0, 2), Road.pack(15, 2)}))));
        // Eight beds at the odd x values 1..15 give a capacity of 8.
        for (int x = 1; x < 16; x += 2) p.run("/setblock " + x + " 64 8 red_bed");
        p.send(new CreateBuildingPacket(id, Building.RESIDENCE, OW, new long[]{new ChunkKey(OW, 0, 0).packed()}));
        Building home = p.data().getBuildingAt(new ChunkKey(OW, 0, 0));
        assertEquals(8, home.capacity);
        // Far enough away that the chunk unloads, for more than four attraction rounds.
        p.run("/tp 400 64 400", "tick 12000");
        // The beds are still counted after the chunk has been away from the player for 12,000
        // ticks.
        assertEquals(8, home.capacity);
    }
}
