package xin.kerong.citysim.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * 图标资源：读取 assets/citysim/textures/gui/icons.png（12 列、16px 图标）。
 */
@OnlyIn(Dist.CLIENT)
public final class IconLib {

    private IconLib() {}

    /**
     * Sheet of 16px icons laid out COLS wide.
     */
    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath("citysim", "textures/gui/icons.png");
    private static final int ICON = 16;          // 单个图标像素
    private static final int COLS = 12;          // 图集列数

    /** 图标索引（与 icons.png 中的格子一一对应）。 */
    public enum Icon {
        BOOK(0), CITY(1), PLUS_CITY(2), ZOOM_IN(3), ZOOM_OUT(4),
        TARGET(5), PANEL(6), CLOSE(7), ROAD(8), BUILD(9),
        VIEW_3D(10), PIN(11);

        final int index;
        Icon(int index) { this.index = index; }
    }

    /** 将指定图标按给定像素大小绘制在 (x, y)。 */
    public static void blit(GuiGraphics g, Icon icon, int x, int y, int size) {
        // Icon index to cell: index 11 → u=176, v=0. The texture height passed below is ICON, one
        // row, so indices must stay within 0..COLS-1.
        int col = icon.index % COLS;
        int row = icon.index / COLS;
        float u = col * ICON;
        float v = row * ICON;
        // blit(texture, dstX, dstY, dstWidth, dstHeight, u, v, uWidth, vHeight, texWidth, texHeight)
        g.blit(TEX, x, y, size, size, u, v, ICON, ICON, COLS * ICON, ICON);
    }

    /** 绘制建筑缩略图（buildings.png：5 列、32px 格子）；index 为建筑索引。 */
    public static void blitBuilding(GuiGraphics g, int index, int x, int y, int size) {
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("citysim",
                "textures/gui/buildings.png");
        // Five 32px columns. Index 3 → u=96, v=0.
        int n = 5, cell = 32;
        float u = (index % n) * cell, v = (index / n) * cell;
        g.blit(tex, x, y, size, size, u, v, cell, cell, n * cell, cell);
    }
}
