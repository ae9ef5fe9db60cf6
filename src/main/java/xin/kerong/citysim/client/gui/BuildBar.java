/*
 * Draws the build-mode card strip along the bottom of the screen and maps mouse positions back
 * onto it. render and hitTest both work out the same geometry from the card constants through
 * barW, x0 and y0, so the card drawn at a spot is the card hit there. render reads the city's
 * name, resident count and engineering status from ClientCityData to label the cards. hitTest
 * returns a card index 0 to 4, the close code, or one of two miss codes for the caller to act on.
 */
package xin.kerong.citysim.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import xin.kerong.citysim.CitySim;
import xin.kerong.citysim.client.ClientCityData;

/**
 * 建造模式底部横条：建筑卡片条。
 */
public final class BuildBar {
    /**
     * Card size and gap fix the layout that render and hitTest share; hover and hit areas use only
     * the top CARD_H - 18 = 66 pixels of each card.
     */
    private static final int CARD_W = 66;
    private static final int CARD_H = 84;
    private static final int GAP = 6;
    /**
     * The card index runs from 0 to N-1; it picks the card's label branch in render and is also
     * passed to IconLib.blitBuilding as the icon index.
     */
    private static final int N = 5; // 住宅/房屋/工程部/停车场/道路
    public static final int HIT_NONE = -1;
    public static final int HIT_BLANK = -2;
    /**
     * Kept outside the range 0 to N-1 so it can never be mistaken for a card index.
     */
    public static final int HIT_CLOSE = 9;

    private BuildBar() {}

    /**
     * Five cards, four gaps and 24 px of padding: 66*5 + 6*4 + 24 = 378 px.
     */
    private static int barW() { return CARD_W * N + GAP * (N - 1) + 24; }
    /**
     * Centres the bar horizontally; on an 854 px wide screen x0 = 427 - 189 = 238, and on screens
     * narrower than the bar it is pinned 6 px from the left edge.
     */
    private static int x0(int screenW) { return Math.max(6, screenW / 2 - barW() / 2); }
    /**
     * Leaves 16 px under the 84 px panel, which is why barHeight reports CARD_H + 16.
     */
    private static int y0(int screenH) { return screenH - CARD_H - 16; }

    /** 条的总高 */
    public static int barHeight() { return CARD_H + 16; }

    /** 渲染：cityId 为当前城市，用于上下文提示（工程部门等）。 */
    public static void render(GuiGraphics g, int screenW, int screenH,
                               int mouseX, int mouseY, int cityId) {
        ClientCityData.CityView city = ClientCityData.CITIES.get(cityId);
        // With no city data the title shows "?" and residents stay 0, so the house card reports
        // not ready.
        String cn = city != null ? city.name() : "?";
        boolean hasDept = ClientCityData.hasEngineering(cityId);
        int residents = city != null ? city.residents() : 0;
        int x0 = x0(screenW);
        int y0 = y0(screenH);
        int w = barW();
        GuiUtil.panel(g, x0, y0, w, CARD_H);
        g.fill(x0, y0, x0 + w, y0 + 1, GuiUtil.ACCENT_DIM);

        String title = Component.translatable("gui.citysim.buildbar_title", cn).getString();
        g.drawString(GuiUtil.font(), title, x0 + 8, y0 + 4, GuiUtil.ACCENT);

        // 关闭按钮（右上）
        int cx = x0 + w - 14;
        int cy = y0 + 3;
        boolean closeHov = mouseX >= cx - 1 && mouseX <= cx + 11 && mouseY >= cy - 1 && mouseY <= cy + 11;
        if (closeHov) g.fill(cx - 1, cy - 1, cx + 11, cy + 11, 0x44F87171);
        g.drawString(GuiUtil.font(), "✕", cx, cy, closeHov ? GuiUtil.BAD : GuiUtil.TEXT_DIM);

        for (int i = 0; i < N; i++) {
            // Card i starts 8 px into the bar and advances 72 px (card plus gap), so card 4 ends
            // at x0 + 362, just left of the close button at x0 + 364.
            int ccx = x0 + 8 + i * (CARD_W + GAP);
            int ccy = y0 + 14;
            // Same inclusive rectangle that hitTest checks, so the highlighted card is the one a
            // click selects.
            boolean hov = mouseX >= ccx && mouseX <= ccx + CARD_W
                    && mouseY >= ccy && mouseY <= ccy + CARD_H - 18;
            if (hov) g.fill(ccx, ccy, ccx + CARD_W, ccy + CARD_H - 18, 0x2E22D3EE);
            g.fill(ccx, ccy, ccx + CARD_W, ccy + 1, GuiUtil.BORDER);
            g.fill(ccx, ccy + CARD_H - 19, ccx + CARD_W, ccy + CARD_H - 18, GuiUtil.BORDER);
            g.fill(ccx, ccy, ccx + 1, ccy + CARD_H - 18, GuiUtil.BORDER);
            g.fill(ccx + CARD_W - 1, ccy, ccx + CARD_W, ccy + CARD_H - 18, GuiUtil.BORDER);

            IconLib.blitBuilding(g, i, ccx + CARD_W / 2 - 16, ccy + 3, 32);

            String name, price;
            int priceColor = 0xFF7DD3FC;
            switch (i) {
                case 0 -> { name = Component.translatable("gui.citysim.b_residence").getString();
                    price = CitySim.money(CitySim.COST_RESIDENCE) + "/块"; }
                case 1 -> { name = Component.translatable("gui.citysim.b_house").getString();
                    // Needs the engineering department and strictly more residents than the
                    // threshold; a count equal to it still shows the not-ready text.
                    boolean ok = hasDept && residents > CitySim.HOUSE_NEED_RESIDENTS;
                    price = ok ? Component.translatable("gui.citysim.card_ready").getString()
                            : Component.translatable("gui.citysim.card_need_dept_res", CitySim.HOUSE_NEED_RESIDENTS).getString();
                    priceColor = ok ? GuiUtil.GOOD : GuiUtil.BAD; }
                case 2 -> { name = Component.translatable("gui.citysim.b_engineering").getString();
                    price = CitySim.money(CitySim.COST_ENGINEERING); }
                case 3 -> { name = Component.translatable("gui.citysim.b_parking").getString();
                    price = CitySim.money(CitySim.COST_PARKING) + "/块"; }
                default -> { name = Component.translatable("gui.citysim.b_road").getString();
                    price = "5元/格 · 2/3格宽"; }
            }
            // 名字（主色、单行）
            String nm = trunc(name, CARD_W - 6);
            g.drawCenteredString(GuiUtil.font(), nm, ccx + CARD_W / 2, ccy + 38, GuiUtil.TEXT);

            // 价格（第二行，带颜色）
            String pr = trunc(price, CARD_W - 4);
            g.drawString(GuiUtil.font(), pr, ccx + 3, ccy + 50, priceColor);

            // 特殊提示（第三行）
            String extra = null; int extraColor = GuiUtil.TEXT_DIM;
            switch (i) {
                case 0 -> extra = Component.translatable("gui.citysim.card_beds_hint").getString();
                case 1 -> { extra = hasDept ? "工程部 ✓" : "需工程部"; extraColor = hasDept ? GuiUtil.GOOD : GuiUtil.BAD; }
                case 4 -> extra = Component.translatable("gui.citysim.card_road_hint").getString();
            }
            if (extra != null) {
                String ex = trunc(extra, CARD_W - 4);
                g.drawString(GuiUtil.font(), ex, ccx + 3, ccy + 60, extraColor);
            }
        }
    }

    /**
     * Drops trailing characters one at a time until the text fits maxW pixels, without adding an
     * ellipsis; an empty string, or one that already fits, comes back unchanged.
     */
    private static String trunc(String s, int maxW) {
        while (!s.isEmpty() && GuiUtil.width(s) > maxW) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** 命中测试：返回 0-4=建筑卡片，9=关闭，-1=条外不处理，-2=条内空白吞掉 */
    public static int hitTest(int screenW, int screenH, double mx, double my) {
        int x0 = x0(screenW);
        int y0 = y0(screenH);
        int w = barW();
        // Bounds are inclusive, so the right and bottom edges count as inside.
        if (mx < x0 || mx > x0 + w || my < y0 || my > y0 + CARD_H) return HIT_NONE;
        // Same 13 px close box that render draws and highlights, tested before the cards.
        int cx = x0 + w - 14;
        int cy = y0 + 3;
        if (mx >= cx - 1 && mx <= cx + 11 && my >= cy - 1 && my <= cy + 11) return HIT_CLOSE;
        for (int i = 0; i < N; i++) {
            int ccx = x0 + 8 + i * (CARD_W + GAP);
            int ccy = y0 + 14;
            // Mirrors render's card rectangle; x and y are doubles, so fractional mouse positions
            // compare directly against the integer edges.
            if (mx >= ccx && mx <= ccx + CARD_W && my >= ccy && my <= ccy + CARD_H - 18) return i;
        }
        return HIT_BLANK; // 条内空白——吞掉点击
    }
}
