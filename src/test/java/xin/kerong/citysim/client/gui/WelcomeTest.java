/*
 * Plays a first map opening in a fresh game. It checks the welcome box and top-bar values, then
 * uses the box's tutorial button, which records the guide as seen on the server and in
 * ClientCityData. It moves between chapters with buttons, arrow keys, the chapter list and the
 * wheel. It also checks that the comma key closes the map it opened and that the welcome box does
 * not return.
 */
package xin.kerong.citysim.client.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import xin.kerong.citysim.Play;
import xin.kerong.citysim.client.ClientCityData;

/** 首次打开地图：欢迎框、顶栏、同键开关、教程章节。欢迎框每次游戏只弹一次，故单独一个 JVM。 */
class WelcomeTest {
    @Test
    void mapOpensWithWelcomeThenTutorialChapters(@TempDir Path dir) throws Exception {
        Play p = new Play(dir);
        String s = p.run("key ,", "screen");
        assertInstanceOf(CityMapScreen.class, p.host.mc.screen);
        // The top bar starts with balance 1万 (10,000), 0 chunks, 0 residents and a land price of
        // 1,500 per chunk.
        for (String t : new String[]{"欢迎来到城市模拟！", "] 余额\n", "] 1万元\n", "] 0块\n", "] 0人\n", "] 1,500元/块\n"})
            assertTrue(s.contains(t), t);
        p.run("click 268 186"); // the welcome box's tutorial button
        assertInstanceOf(TutorialScreen.class, p.host.mc.screen);
        assertTrue(p.data().hasSeenGuide(p.steve()));
        assertTrue(ClientCityData.guideSeen);
        s = p.run("screen");
        assertTrue(s.contains("《打开地图》") && s.contains("] 1 / 7\n") && s.contains("] 居民入住\n"), s);
        // In a small window the chapter is longer than the panel: one wheel notch scrolls two lines.
        p.host.mc.screen.resize(p.host.mc, 640, 150);
        assertTrue(p.run("screen").contains("[82,186] 左键拖动：平移地图\n"));
        // One notch down moves the first bracketed coordinate from 82 to 58, a shift of 24 px for
        // the two lines.
        assertTrue(p.run("scroll 400 100 -1", "screen").contains("[58,186] 左键拖动：平移地图\n"));
        p.host.mc.screen.resize(p.host.mc, 640, 360);
        // The button at (607, 13) goes to the next chapter, and two presses of the right key from
        // chapter 2 reach 4 / 7.
        assertTrue(p.run("click 607 13", "screen").contains("《购买土地》"));
        assertTrue(p.run("key right", "key right", "screen").contains("] 4 / 7\n"));
        // The button at (547, 13) and the left key each go back one chapter, 4 to 3 to 2.
        assertTrue(p.run("click 547 13", "key left", "screen").contains("《购买土地》"));
        // Clicking the list entry at (60, 165) jumps straight to the 居民入住 chapter.
        assertTrue(p.run("click 60 165", "screen").contains("《居民入住》"));
        assertTrue(p.run("click 607 13", "scroll 400 200 -3", "screen").contains("] 7 / 7\n"));
        // Esc from the tutorial returns to the map instead of closing everything.
        p.run("key esc");
        assertInstanceOf(CityMapScreen.class, p.host.mc.screen);
        assertFalse(p.run("screen").contains("欢迎"));
        // Opening the tutorial from the map's side button and leaving through (38, 13) lands on
        // the map again.
        p.run("click 626 38", "click 38 13");
        assertInstanceOf(CityMapScreen.class, p.host.mc.screen);
        // The comma key that opens the map also closes it.
        p.run("key ,");
        assertNull(p.host.mc.screen);
        p.run("key ,", "key esc");
        assertNull(p.host.mc.screen);
        p.run("key ,");
        assertFalse(p.run("screen").contains("欢迎"), "the welcome box shows once");
    }
}
