/*
 * Draws a small card in the top-left corner for the city that owns the chunk under the player, or
 * hint text when no city owns it. The static collapsed flag, shared by render, onClick and toggle,
 * switches between the full card and a thin coloured strip. onClick only reports whether the
 * button was hit; the caller is expected to call toggle. City, chunk and road data are looked up
 * from ClientCityData on every frame.
 */
package xin.kerong.citysim.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import xin.kerong.citysim.client.ClientCityData;
import xin.kerong.citysim.data.ChunkKey;

/**
 * 建造模式下的城市身份卡片：固定在屏幕一角，告诉玩家“你脚下是哪座城市、什么状态”。
 */
public final class CityHudCard {
    /** 是否收起（最小化成左侧细条） */
    public static boolean collapsed = false;

    private CityHudCard() {}

    /**
     * Returns a fixed box (x 8, y 26, width 118, height 40) whatever g is; the hard-coded
     * rectangles in onClick assume this same box.
     */
    private static int[] layout(GuiGraphics g) {
        return new int[]{8, 26, 118, 40};
    }

    /** 找出「玩家脚下区块」所属城市（按 dim 匹配） */
    private static ClientCityData.CityView currentCity(String dim, double px, double pz) {
        // Flooring before the 4-bit shift turns block coordinates into chunk coordinates correctly
        // for negatives: x = -0.5 floors to -1 and lands in chunk -1, where a plain int cast would
        // give 0 and chunk 0.
        ChunkKey key = new ChunkKey(dim, (int) Math.floor(px) >> 4, (int) Math.floor(pz) >> 4);
        return ClientCityData.cityAt(key);
    }

    public static void render(GuiGraphics g, String dim, double playerX, double playerZ,
                               int mouseX, int mouseY, boolean canToggle) {
        ClientCityData.CityView city = currentCity(dim, playerX, playerZ);
        int[] l = layout(g);

        if (collapsed) {
            // 收起态：一条带色的细竖条 + 展开箭头
            int barW = 5, barH = 34;
            // The strip takes the city's colour, or slate grey when the player stands outside any
            // city.
            g.fill(8, 26, 8 + barW, 26 + barH, city != null ? city.color() : 0xFF475569);
            // canToggle only gates the hover highlight here; this rectangle is the same one
            // onClick tests while collapsed.
            boolean hov = canToggle && mouseX >= 6 && mouseX <= 24 && mouseY >= 24 && mouseY <= 62;
            if (hov) g.fill(8 + barW, 26, 24, 26 + barH, 0x30FFFFFF);
            g.drawString(GuiUtil.font(), "▸", 12, 40, hov ? GuiUtil.ACCENT : GuiUtil.TEXT_DIM);
            return;
        }

        int x = l[0], y = l[1], w = l[2], h = l[3];
        GuiUtil.panel(g, x, y, w, h);
        g.fill(x, y, x + 4, y + h, city != null ? city.color() : 0xFF475569);

        if (city != null) {
            String name = city.name();
            // Names wider than 88 px lose trailing characters until name plus "…" fits, leaving
            // room for the collapse button.
            if (GuiUtil.width(name) > w - 30) {
                while (!name.isEmpty() && GuiUtil.width(name + "…") > w - 30) name = name.substring(0, name.length() - 1);
                name += "…";
            }
            g.drawString(GuiUtil.font(), name, x + 10, y + 5, city.color());
            String stat = Component.translatable("gui.citysim.card_stat", city.residents(),
                            ClientCityData.cityChunkCount(city.id())).getString();
            g.drawString(GuiUtil.font(), stat, x + 10, y + 17, GuiUtil.TEXT_DIM);
            g.drawString(GuiUtil.font(),
                    Component.translatable("gui.citysim.card_roads",
                            countCityRoads(city.id())).getString(),
                    x + 10, y + 29, 0xFF7DD3FC);
        } else {
            g.drawString(GuiUtil.font(), Component.translatable("gui.citysim.card_wild"), x + 10, y + 5, GuiUtil.TEXT_DIM);
            g.drawString(GuiUtil.font(), Component.translatable("gui.citysim.card_hint"), x + 10, y + 17, GuiUtil.TEXT_DIM);
            g.drawString(GuiUtil.font(), Component.translatable("gui.citysim.card_hint2"), x + 10, y + 29, GuiUtil.TEXT_DIM);
        }

        // 收起按钮（右上角 ◂）
        int bx = x + w - 14, by = y + 3;
        boolean hov = canToggle && mouseX >= bx - 1 && mouseX <= bx + 11
                && mouseY >= by - 1 && mouseY <= by + 11;
        if (hov) g.fill(bx - 1, by - 1, bx + 11, by + 11, 0x30FFFFFF);
        g.drawString(GuiUtil.font(), "◂", bx, by, hov ? GuiUtil.ACCENT : GuiUtil.TEXT_DIM);
    }

    /**
     * Walks every known road on each call, so the cost per frame grows with the road count across
     * all cities.
     */
    private static int countCityRoads(int cityId) {
        int n = 0;
        for (ClientCityData.RoadView r : ClientCityData.ROADS.values()) if (r.cityId() == cityId) n++;
        return n;
    }

    /** 点击命中：返回是否点中收起按钮。 */
    public static boolean onClick(int mouseX, int mouseY) {
        if (collapsed) {
            return mouseX >= 6 && mouseX <= 24 && mouseY >= 24 && mouseY <= 62;
        }
        // Matches the ◂ button at x + w - 14, y + 3 of the fixed layout with a pixel or two of
        // padding; moving the layout requires updating these numbers.
        return mouseX >= 110 && mouseX <= 124 && mouseY >= 28 && mouseY <= 42;
    }

    public static void toggle() { collapsed = !collapsed; }
}
