/*
 * Drives the city map screen through a scripted Play session. Each test opens the map with the
 * comma key, then sends clicks, drags, scrolls and keys at fixed screen points. It checks the text
 * dump returned by "screen", or the server data reached through p.data(). One test skips the UI
 * and compares the camera's projection with the matrix that ChunkColorCache uploads when drawing
 * the 3D ground.
 */
package xin.kerong.citysim.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.UUID;

import org.joml.Vector4f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.blaze3d.vertex.BufferUploader;

import net.minecraft.client.gui.GuiGraphics;

import xin.kerong.citysim.Play;
import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.client.map.ChunkColorCache;
import xin.kerong.citysim.client.map.MapCamera;
import xin.kerong.citysim.data.Building;
import xin.kerong.citysim.data.ChunkKey;
import xin.kerong.citysim.data.Claim;
import xin.kerong.citysim.network.BuyLandPacket;
import xin.kerong.citysim.network.CreateCityPacket;
import xin.kerong.citysim.network.ServerHandlers;

/** 城市地图：视角、购地、土地信息、菜单、提示。 */
class MapScreenTest {
    /**
     * Dimension id used for every chunk key and packet in this class.
     */
    static final String OW = "minecraft:overworld";
    // At the default zoom the map centre (320, 180) is the player's chunk (0, 0); x 500 is chunk 1, x 100 chunk -1.
    static final String MENU_ROW0 = "click 330 192", MENU_ROW1 = "click 330 209", MENU_ROW2 = "click 330 226";

    /**
     * Returns a fresh Play with the map open and nothing covering it, so callers' coordinates land
     * on the map itself.
     */
    static Play openMap(Path dir) throws Exception {
        Play p = new Play(dir);
        // The welcome box shows once per game run, so only the first map of this JVM has it.
        if (p.run("key ,", "screen").contains("欢迎")) p.run("click 370 186");
        return p;
    }

    @Test
    void lookAroundPansZoomsRotatesAndTogglesPanels(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        // One notch up at the centre doubles zoom from 16 to 32; the next two notches down halve
        // it twice, to 8.
        assertTrue(p.run("scroll 320 180 1", "screen").contains("缩放 32"));
        assertTrue(p.run("scroll 320 180 -1", "scroll 320 180 -1", "screen").contains("缩放 8"));
        // The side button at (626, 104) sets zoom back to 16.
        assertTrue(p.run("click 626 104", "screen").contains("缩放 16"));
        // Dragging the map 280 px east brings chunk -1 under the centre.
        assertTrue(p.run("drag 320 180 600 180", "scroll 320 180 0", "screen").contains("] 区块 -1, 0\n"));
        // The button at (626, 148) re-centres the view on the player's chunk 0, 0 after the drag.
        assertTrue(p.run("click 626 148", "scroll 320 180 0", "screen").contains("] 区块 0, 0\n"));
        // A right-button drag tilts the camera, and the screen then labels the view as 3D.
        assertTrue(p.run("drag 320 100 320 180 right", "screen").contains("3D视角"));
        // Tilted low, the top of the map is sky: a right click there has no chunk and opens no menu.
        String sky = p.run("drag 320 20 320 300 right", "click 320 25 right", "screen");
        assertFalse(sky.contains("土地信息") || sky.contains("区块 0, 0"), sky);
        // The button at (626, 170) leaves the 3D view.
        assertFalse(p.run("click 626 170", "screen").contains("3D视角"));
        String s = p.run("screen");
        // Both legend rows, "my city" and "wilderness", are shown when the map opens.
        assertTrue(s.contains("] 我的城市\n") && s.contains("] 荒野\n"));
        // These two clicks hide both legend rows and leave only a ▸ marker; clicking that marker
        // at (15, 40) brings the wilderness row back.
        s = p.run("click 626 192", "click 118 35", "screen");
        assertFalse(s.contains("] 我的城市\n") || s.contains("] 荒野\n"));
        assertTrue(s.contains("] ▸\n"));
        assertTrue(p.run("click 15 40", "screen").contains("] 荒野\n"));
        // A chunk in view but not loaded when the map re-anchors is sampled once it loads.
        p.run("dim minecraft:the_nether");
        assertFalse(ChunkColorCache.sampled(12, 0));
        // Block x 200 lies in chunk 12 (200 / 16 = 12.5, floored), so the teleport loads the chunk
        // the cache is waiting for.
        p.run("/tp 200 64 8");
        // The loop allows up to 60 ticks for loading and sampling, so a slow chunk does not hang
        // the run.
        for (int i = 0; i < 60 && !ChunkColorCache.sampled(12, 0); i++) p.run("tick");
        assertTrue(ChunkColorCache.sampled(12, 0));
        // The button at (626, 214) closes the map and leaves no screen open.
        p.run("click 626 214");
        assertNull(p.host.mc.screen);
    }

    @Test
    void groundMatrixMatchesProject(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        MapCamera cam = new MapCamera();
        cam.cbx = 100;
        cam.cbz = 200;
        cam.pitch = 60;
        cam.yaw = 0.3f;
        cam.setup(640, 360);
        // Fills the colour cache for this camera's view before anything is drawn.
        ChunkColorCache.update(p.host.mc.level, cam.cbx, cam.cbz, cam.ppc, 640, 360);
        ChunkColorCache.draw3D(new GuiGraphics(640, 360), cam);
        // The matrix works in coordinates relative to the camera centre, so block (110, 205) goes
        // in as (10, 0, 5); project takes the absolute block coordinates.
        Vector4f v = BufferUploader.lastModelView.transform(new Vector4f(110 - 100, 0, 205 - 200, 1));
        float[] s = cam.project(110, 205);
        // The divide by w completes the perspective projection before comparing with project's
        // screen x and y.
        assertEquals(s[0], v.x / v.w, 0.05);
        assertEquals(s[1], v.y / v.w, 0.05);
    }

    @Test
    void buyChunkFromTheMenuAndItsRefusals(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        String s = p.run("click 320 180 right", MENU_ROW0, "screen");
        assertEquals(p.steve(), p.data().getClaim(new ChunkKey(OW, 0, 0)).owner);
        assertEquals(8_500, p.data().getBalance(p.steve()));
        assertTrue(s.contains("购买成功，花费 1,500元"), s);
        assertTrue(s.contains("] 8,500元\n") && s.contains("] 1块\n"), s);
        // A second request for an owned chunk is refused with the owner's name, and the balance
        // stays the same.
        assertTrue(p.send(new BuyLandPacket(OW, 0, 0)).contains("该区块已属于 Steve"));
        assertEquals(8_500, p.data().getBalance(p.steve()));
        p.run("/citysim money set Steve 100");
        // With 100 against a price of 1,500 the purchase is refused, and chunk 1, 0 stays
        // unclaimed.
        s = p.run("click 500 180 right", "click 510 192", "screen");
        assertTrue(s.contains("资金不足：需要 1,500元，余额 100元"), s);
        assertNull(p.data().getClaim(new ChunkKey(OW, 1, 0)));
        // A request for another dimension than the player's is dropped.
        p.run("/citysim money set Steve 5000");
        p.send(new BuyLandPacket("minecraft:the_nether", 0, 0));
        // Only the chunk 0, 0 claim exists, so the nether request created nothing even with enough
        // money.
        assertEquals(1, p.data().getClaims().size());
    }

    @Test
    void menuRowsFollowTheClaimAndInfoPanelsShowIt(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        String wild = p.run("click 320 180 right", "screen");
        assertTrue(wild.contains("购买此区块（1,500元）") && wild.contains("土地信息"));
        assertTrue(p.run(MENU_ROW1, "screen").contains("荒野（无人领有）"));
        // Clicking at (1, 1) closes the open menu before the chunk is bought through row 0.
        p.run("click 1 1", "click 320 180 right", MENU_ROW0);
        String own = p.run("click 320 180 right", "screen");
        assertTrue(own.contains("] 归入城市\n") && !own.contains("] ▸\n") && !own.contains("添加建筑"), own);
        p.run("key esc");
        p.send(new CreateCityPacket("东城", "", 0));
        int city = p.data().getCityByName("东城").id;
        own = p.run("click 320 180 right", "screen");
        assertTrue(own.contains("] ▸\n") && !own.contains("添加建筑"), own);
        // Row 0 opens the city submenu; its first row is the only city, 东城.
        p.run(MENU_ROW0, "click 330 192"); // submenu: the city
        assertEquals(city, p.data().getClaim(new ChunkKey(OW, 0, 0)).cityId);
        own = p.run("click 320 180 right", "screen");
        assertTrue(own.contains("添加建筑") && own.contains("添加道路"), own);
        p.run("key esc");
        // The building and the foreign claim are written straight into server data; broadcastSync
        // and the tick that follows bring them to the client.
        p.data().addBuilding(city, Building.PARKING, new ChunkKey(OW, 0, 0));
        // Someone else's claim, in their city 99 with a building on it, to the east.
        p.data().getClaims().put(new ChunkKey(OW, 1, 0), new Claim(UUID.randomUUID(), 99));
        p.data().addBuilding(99, Building.ENGINEERING, new ChunkKey(OW, 1, 0));
        ServerHandlers.broadcastSync(p.host.server);
        own = p.run("tick", "click 320 180 right", "screen");
        assertTrue(own.contains("建筑信息 [停]") && !own.contains("添加建筑"), own);
        String info = p.run(MENU_ROW2, "screen");
        // The land info panel lists the chunk, the owner's name, the city name, the nearby-road
        // mark and the building type.
        for (String t : new String[]{"区块 0, 0", "所有者: Steve", "城市: 东城", "附近有路：✗", "停车场"})
            assertTrue(info.contains(t), t);
        String other = p.run("key esc", "click 500 180 right", "screen");
        assertTrue(other.contains("建筑信息 [工]") && !other.contains("购买此区块") && !other.contains("] 归入城市\n"), other);
        // The owner is a random UUID that no player has, so the panel shows "?".
        assertTrue(p.run("click 520 209", "screen").contains("所有者: ?"));
        // Into the city submenu and back: the top menu again, with no back arrow.
        own = p.run("key esc", "click 320 180 right", MENU_ROW0, "click 315 172", "screen");
        // The back arrow would appear at (169, 322); its absence confirms this is the top-level
        // menu.
        assertTrue(own.contains("] 归入城市\n") && !own.contains("[169,322] ◂"), own);
    }

    @Test
    void toastsKeepTheLastThreeAndFade(@TempDir Path dir) throws Exception {
        Play p = openMap(dir);
        for (int i = 1; i <= 4; i++) p.send(new CreateCityPacket("城" + i, "", 0));
        String s = p.run("screen");
        assertFalse(s.contains("城市 城1 创建成功"));
        assertTrue(s.contains("城市 城2 创建成功") && s.contains("城市 城4 创建成功"));
        Thread.sleep(3600);
        assertFalse(p.run("tick", "screen").contains("创建成功"));
    }
}
