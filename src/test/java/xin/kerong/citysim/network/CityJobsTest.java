/*
 * Drives the city features end to end through a scripted game. Each test opens the map screen in a
 * fresh temporary world and sets up land, cities, buildings and roads, either by sending packets
 * or by calling the data layer directly. It then presses keys and clicks at fixed screen
 * coordinates, and checks the stored data and the text the screen drew. Rejections are tested by
 * sending bad packets, looking for the reply message, and then checking that the data did not
 * change. The click coordinates match the current screen layouts, so moving a widget breaks these
 * tests.
 */
package xin.kerong.citysim.network;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xin.kerong.citysim.Play;
import xin.kerong.citysim.city.RoadManager;
import xin.kerong.citysim.client.gui.CityMapScreen;
import xin.kerong.citysim.client.gui.CitySettingsScreen;
import xin.kerong.citysim.client.gui.CreateCityScreen;
import xin.kerong.citysim.client.gui.GuiUtil;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.City;
import xin.kerong.citysim.data.Road;

/** 城市：创建、编辑、归属区块、批量加地、解散，从界面走到服务端，并覆盖各项拒绝。 */
class CityJobsTest {
    static final String OW = "minecraft:overworld";

    /**
     * Every test starts here. The comma key is expected to bring up the map. On a new world the
     * welcome text is shown first, so one click at (370, 186) moves past it before any map
     * coordinates are used.
     */
    static Play openMap(Path dir) throws Exception {
        Play p = new Play(dir);
        if (p.run("key ,", "screen").contains("欢迎")) p.run("click 370 186");
        return p;
    }

    /**
     * Creates a city by packet rather than through the screens, always with the description 旧描述
     * and colour 0, and returns its id by looking the name up afterwards. editCityInSettings
     * relies on that description staying as it is.
     */
    static int city(Play p, String name) throws Exception {
        p.send(new CreateCityPacket(name, "旧描述", 0));
        return p.data().getCityByName(name).id;
    }

    @Test
    void createCityFromTheMapAndItsChecks(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        // The create form is opened and submitted with the name left blank; the screen stays open
        // and no city is stored.
        p.run("click 626 82", "click 258 262"); // blank name: nothing is sent
        assertInstanceOf(CreateCityScreen.class, p.host.mc.screen);
        assertTrue(p.data().getCities().isEmpty());
        // Name, description and the swatch at (248, 194) are filled in before submitting, which is
        // why the colour checked below is PALETTE[2].
        p.run("click 300 132", "type 新城", "click 300 160", "type 海边小城", "click 248 194", "click 258 262");
        City c = p.data().getCityByName("新城");
        assertEquals(List.of("海边小城", GuiUtil.PALETTE[2], p.steve()), List.of(c.desc, c.color, c.owner));
        assertInstanceOf(CitySettingsScreen.class, p.host.mc.screen);
        // A second city is created from the keyboard: Enter submits the typed name just as the
        // button does.
        p.run("click 599 13", "type 二城", "key enter");
        assertNotNull(p.data().getCityByName("二城"));
        // The name limit is 16 characters after trimming, so both 17 characters and an all-space
        // name fail. Descriptions allow up to 64 characters, and a name already in use is refused.
        assertTrue(p.send(new CreateCityPacket("x".repeat(17), "", 0)).contains("城市名需为1-16个字"));
        assertTrue(p.send(new CreateCityPacket("   ", "", 0)).contains("城市名需为1-16个字"));
        assertTrue(p.send(new CreateCityPacket("三城", "d".repeat(65), 0)).contains("描述不能超过64字"));
        assertTrue(p.send(new CreateCityPacket("新城", "", 0)).contains("城市名 新城 已被占用"));
        // There are still two cities: none of the four refused packets stored anything.
        assertEquals(2, p.data().getCities().size());
        // The name is trimmed, so the city is found as 四城. The colour's alpha byte is replaced
        // with FF, so 0x12345678 is stored as 0xFF345678.
        p.send(new CreateCityPacket(" 四城 ", "", 0x12345678));
        assertEquals(0xFF345678, p.data().getCityByName("四城").color);
    }

    @Test
    void editCityInSettings(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        int id = city(p, "旧名");
        // Opens settings and deletes the two characters of the old name before typing the new one.
        // It then sends six backspaces to the colour field, types #FF0000, toggles the world
        // border and saves.
        p.run("click 626 60", "click 300 56", "key backspace", "key backspace", "type 新名",
                "click 280 108", "key backspace", "key backspace", "key backspace", "key backspace", "key backspace",
                "key backspace", "type #FF0000", "click 300 132", "click 228 159");
        City c = p.data().getCity(id);
        // #FF0000 is stored opaque as 0xFFFF0000, the untouched description keeps the helper's
        // value, and saving returns to the map.
        assertEquals(List.of("新名", "旧描述", 0xFFFF0000, true), List.of(c.name, c.desc, c.color, c.worldBorder));
        assertInstanceOf(CityMapScreen.class, p.host.mc.screen);
        // A palette pick with the name unchanged saves too.
        p.run("click 626 60", "click 420 108", "click 228 159");
        assertEquals(GuiUtil.PALETTE[4], p.data().getCity(id).color);
        city(p, "别城");
        // Each refused update leaves the city as it was: a name held by another city, an empty
        // name, a 65-character description, and the id 99, which has no city.
        assertTrue(p.send(new UpdateCityPacket(id, "别城", "", 0, false)).contains("城市名 别城 已被占用"));
        assertTrue(p.send(new UpdateCityPacket(id, "", "", 0, false)).contains("城市名需为1-16个字"));
        assertTrue(p.send(new UpdateCityPacket(id, "新名", "d".repeat(65), 0, false)).contains("描述不能超过64字"));
        assertTrue(p.send(new UpdateCityPacket(99, "x", "", 0, false)).contains("找不到该城市"));
        assertEquals("新名", p.data().getCity(id).name);
    }

    @Test
    void assignAndUnassignFromTheChunkMenu(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        // Buying chunk (0, 0) first makes it the player's own claim, the chunk the right-click at
        // (320, 180) is aimed at.
        p.send(new BuyLandPacket(OW, 0, 0));
        int id = city(p, "甲城");
        ChunkKey k = new ChunkKey(OW, 0, 0);
        // Right-clicking the chunk opens its menu; the two clicks at (330, 192) lead to the city,
        // and the message drawn names it.
        assertTrue(p.run("click 320 180 right", "click 330 192", "click 330 192", "screen").contains("已归入城市 甲城"));
        assertEquals(id, p.data().getClaim(k).cityId);
        // The same menu, with the row at (330, 209) chosen, removes the city again; -1 is the
        // stored value for a claim with no city.
        p.run("click 320 180 right", "click 330 192", "click 330 209");
        assertEquals(-1, p.data().getClaim(k).cityId);
        // A chunk the player never bought, (5, 5), and a city id with no city are both refused,
        // and the claim keeps -1.
        assertTrue(p.send(new AssignCityPacket(OW, 5, 5, id)).contains("这不是你的土地"));
        assertTrue(p.send(new AssignCityPacket(OW, 0, 0, 42)).contains("找不到该城市"));
        assertEquals(-1, p.data().getClaim(k).cityId);
    }

    @Test
    void addLandInABatchFromSettings(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        p.send(new BuyLandPacket(OW, 0, 0));
        p.send(new BuyLandPacket(OW, 1, 0));
        int id = city(p, "乙城");
        // Settings → add land, pick chunk 0 and the unowned chunk -1, right-drag over chunk 1, confirm.
        String s = p.run("click 626 60", "click 314 159", "click 320 180", "click 100 180",
                "drag 460 150 500 200 right", "click 480 39", "screen");
        // Owned chunks 0 and 1 join the city. The unowned chunk -1 is counted as skipped rather
        // than failing the batch, giving 2 added and 1 skipped.
        assertEquals(id, p.data().getClaim(new ChunkKey(OW, 0, 0)).cityId);
        assertEquals(id, p.data().getClaim(new ChunkKey(OW, 1, 0)).cityId);
        assertTrue(s.contains("已将 2 个区块加入 乙城") && s.contains("已跳过 1 个不属于你的区块"), s);
        // An empty selection and an unknown city id are each refused with their own message.
        assertTrue(p.send(new AddLandPacket(id, OW, new long[0])).contains("没有选中任何内容"));
        assertTrue(p.send(new AddLandPacket(7, OW, new long[]{0})).contains("找不到该城市"));
    }

    @Test
    void dissolveTwiceInSettings(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        p.send(new BuyLandPacket(OW, 0, 0));
        int id = city(p, "丙城");
        int other = city(p, "丁城");
        // The city to be dissolved gets a claim, a building and a road along z=0; the other city
        // keeps a road along z=9 that must survive.
        p.send(new AssignCityPacket(OW, 0, 0, id));
        p.data().addBuilding(id, Building.PARKING, new ChunkKey(OW, 0, 0));
        p.data().addRoad(id, OW, 2, List.of(Road.pack(0, 0), Road.pack(5, 0)));
        p.data().addRoad(other, OW, 2, List.of(Road.pack(0, 9), Road.pack(5, 9)));
        p.run("tick 20"); // past the server's first pass, which builds its road index
        p.data().rebuildRoadIndex(p.host.server);
        // The first click on dissolve only asks for a second click to confirm; the city still
        // exists until that second click.
        assertTrue(p.run("click 626 60", "click 410 159", "screen").contains("再点一次确认"));
        assertNotNull(p.data().getCity(id));
        assertTrue(p.run("click 410 159", "screen").contains("城市 丙城 已解散"));
        assertNull(p.data().getCity(id));
        // Dissolving resets the claim's city to -1 and removes the building and the city's road.
        // It also updates the road index: (3, 0) lay on the removed road from (0, 0) to (5, 0) and
        // is no longer a road, while (3, 9) on the other city's road still is.
        assertEquals(-1, p.data().getClaim(new ChunkKey(OW, 0, 0)).cityId);
        assertTrue(p.data().getBuildings().isEmpty());
        assertEquals(1, p.data().getRoads().size());
        assertEquals(List.of(false, true), List.of(RoadManager.isRoad(OW, 3, 0), RoadManager.isRoad(OW, 3, 9)));
        // A second dissolve, sent by packet, finds no city.
        assertTrue(p.send(new DissolveCityPacket(id)).contains("找不到该城市"));
    }
}
