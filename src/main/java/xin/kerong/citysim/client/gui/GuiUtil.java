/*
 * Holds the shared ARGB colors, small drawing helpers built only from GuiGraphics.fill, hex color
 * conversion, and two themed button widgets. Every color is a 32-bit ARGB int whose top byte is
 * alpha, and the helpers draw in screen pixels. The class holds no mutable state; font() is read
 * from the client singleton on every call, so the helpers also work outside a Screen. Framed
 * shapes draw their body first and then four 1px edge strips inside the same bounds.
 */
package xin.kerong.citysim.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * GUI 通用常量与绘制工具：统一配色、面板与按钮。
 */
public final class GuiUtil {

    private GuiUtil() {}

    /**
     * The font is looked up on each call instead of being cached, so it is always the client's
     * current one.
     */
    public static Font font() { return Minecraft.getInstance().font; }

    // ===== 配色 =====
    public static final int BG_DEEP       = 0xFF0B1220;
    /**
     * The top byte is alpha, so the F2 and F6 entries are slightly translucent and the FF entries
     * are opaque.
     */
    public static final int PANEL         = 0xF20F172A;
    public static final int PANEL_LIGHT   = 0xF21E293B;
    public static final int PANEL_HEADER  = 0xF6131C2E;
    public static final int BORDER        = 0xFF334155;
    public static final int ACCENT        = 0xFF22D3EE; // 青绿强调
    public static final int ACCENT_DIM    = 0x8022D3EE;
    public static final int TEXT          = 0xFFE2E8F0;
    public static final int TEXT_DIM      = 0xFF94A3B8;
    public static final int GOOD          = 0xFF34D399;
    public static final int BAD           = 0xFFF87171;
    public static final int MY_UNASSIGNED = 0xFFE2E8F0;
    public static final int OTHER_UNASSIGNED = 0xFF64748B;

    /**
     * Twelve entries, which CreateCityScreen lays out as one row of twelve; its default color is
     * element 0.
     */
    public static final int[] PALETTE = {
            0xFF22D3EE, 0xFF2DD4BF, 0xFF34D399, 0xFF4ADE80, 0xFFFBBF24, 0xFFF97316,
            0xFFF87171, 0xFFF472B6, 0xFFA78BFA, 0xFF60A5FA, 0xFFE2E8F0, 0xFF94A3B8,
    };

    // ===== 基础绘制 =====
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // The body is filled first and the border strips are drawn over its outermost ring, so the
        // frame never goes outside x..x+w and y..y+h.
        g.fill(x, y, x + w, y + h, PANEL);
        g.fill(x, y, x + w, y + 1, BORDER);
        g.fill(x, y + h - 1, x + w, y + h, BORDER);
        g.fill(x, y, x + 1, y + h, BORDER);
        g.fill(x + w - 1, y, x + w, y + h, BORDER);
    }

    /**
     * A header strip whose bottom pixel row is overdrawn with the dim accent line.
     */
    public static void bar(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, PANEL_HEADER);
        g.fill(x, y + h - 1, x + w, y + h, ACCENT_DIM);
    }

    public static void dot(GuiGraphics g, int cx, int cy, int size, int color) {
        // Draws a size-by-size square centered on (cx, cy); for size 5 at cx 10 it covers x 8
        // through 12.
        g.fill(cx - size / 2, cy - size / 2, cx - size / 2 + size, cy - size / 2 + size, color);
    }

    public static void fillCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        // Draws one 1px-tall row per dy from -r to r, with half-width floor(sqrt(r² - dy²)); for r
        // = 3 and dy = 2 that is floor(2.24) = 2, so the row runs from cx - 2 to cx + 2 inclusive.
        // An r of 0 draws a single pixel.
        for (int dy = -r; dy <= r; dy++) {
            int dx = (int) Math.floor(Math.sqrt((double) r * r - dy * dy));
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    public static void fillArrow(GuiGraphics g, int cx, int cy, double dx, double dz, int len, int wid, int color) {
        // Walks t from 0 to len along (dx, dz) and, at each step, draws a cross-piece along the
        // perpendicular (-dz, dx) whose half-width shrinks linearly to 0 at the tip; for wid 8 and
        // len 4, half is 4, 3, 2, 1, 0. Because len is a divisor here, it must be at least 1.
        for (int t = 0; t <= len; t++) {
            int half = Math.max(0, wid * (len - t) / (2 * len));
            double px = cx + dx * t, py = cy + dz * t;
            int x0 = (int) Math.round(px - (-dz) * half), y0 = (int) Math.round(py - dx * half);
            int x1 = (int) Math.round(px + (-dz) * half), y1 = (int) Math.round(py + dx * half);
            // The ends are sorted because fill takes a min/max box; for a slanted direction the
            // cross-piece becomes its axis-aligned bounding box.
            if (x0 > x1) { int tmp = x0; x0 = x1; x1 = tmp; }
            if (y0 > y1) { int tmp = y0; y0 = y1; y1 = tmp; }
            g.fill(x0, y0, x1 + 1, y1 + 1, color);
        }
    }

    /** 以指定透明度绘制颜色块。 */
    public static void fillAlpha(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int alpha) {
        // Replaces the alpha byte of color, so TEXT with alpha 0x80 becomes 0x80E2E8F0; alpha is
        // expected in 0..255.
        g.fill(x1, y1, x2, y2, (color & 0x00FFFFFF) | (alpha << 24));
    }

    // ===== 颜色解析 =====
    public static Integer parseHexColor(String s) {
        // Every "#" and lowercase "0x" is removed, wherever it appears. Six digits give an opaque
        // color, so "#22d3ee" becomes 0xFF22D3EE. Eight digits are a full ARGB value parsed as a
        // long so values above Integer.MAX_VALUE fit, so "80FF0000" becomes 0x80FF0000. Any other
        // length or any non-hex text returns null.
        String t = s.trim().replace("#", "").replace("0x", "");
        if (t.isEmpty()) return null;
        try {
            if (t.length() == 6) return 0xFF000000 | Integer.parseInt(t, 16);
            if (t.length() == 8) return (int) (Long.parseLong(t, 16) & 0xFFFFFFFFL);
            return null;
        } catch (NumberFormatException e) { return null; }
    }

    public static String toHex(int argb) {
        // Keeps only RGB as six zero-padded uppercase digits, so 0xFF00A0FF becomes "00A0FF";
        // parseHexColor reads this back as an opaque color.
        return String.format("%06X", argb & 0xFFFFFF);
    }

    /** 颜色变亮。 */
    public static int brighten(int argb, float factor) {
        // Scales each RGB channel, caps it at 255, truncates it, and keeps alpha; 0x80 × 1.5 gives
        // 0xC0, and a factor below 1 darkens.
        int r = (int) Math.min(255, ((argb >> 16) & 0xFF) * factor);
        int g = (int) Math.min(255, ((argb >> 8) & 0xFF) * factor);
        int b = (int) Math.min(255, (argb & 0xFF) * factor);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    public static int width(String s) { return font().width(s); }

    /**
     * Adds grouping separators for the default locale, so 1234567 becomes "1,234,567" under an
     * English locale.
     */
    public static String num(long v) { return String.format("%,d", v); }

    /** 主题按钮（普通文字）。 */
    public static class ThemedButton extends AbstractButton {
        /**
         * The handler receives the button itself, so one handler can serve several buttons and
         * tell them apart by userData.
         */
        public interface ThemedPress { void onPress(ThemedButton button); }

        private final ThemedPress onPress;
        /**
         * These colors are public and mutable so callers can restyle the button after
         * construction; renderWidget reads them on every frame.
         */
        public int normalBg = PANEL_LIGHT;
        public int hoverBg = 0xF6334155;
        public int normalBorder = BORDER;
        public int hoverBorder = ACCENT;
        public int textColor = TEXT;
        /** 附加的业务数据。 */
        public Object userData;

        public ThemedButton(int x, int y, int w, int h, Component message, ThemedPress onPress) {
            super(x, y, w, h, message);
            this.onPress = onPress;
        }

        @Override
        public void onPress() {
            // With a null handler, the button draws and narrates but does nothing when pressed.
            if (onPress != null) onPress.onPress(this);
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hov = isHovered();
            g.fill(getX(), getY(), getX() + width, getY() + height, hov ? hoverBg : normalBg);
            int bc = hov ? hoverBorder : normalBorder;
            g.fill(getX(), getY(), getX() + width, getY() + 1, bc);
            g.fill(getX(), getY() + height - 1, getX() + width, getY() + height, bc);
            g.fill(getX(), getY(), getX() + 1, getY() + height, bc);
            g.fill(getX() + width - 1, getY(), getX() + width, getY() + height, bc);
            // Hover swaps in the hover background, the hover border and white text; the label is
            // centered vertically for 8px glyphs, so a height of 20 puts it 6px down.
            g.drawCenteredString(font(), getMessage(), getX() + width / 2, getY() + (height - 8) / 2, hov ? 0xFFFFFFFF : textColor);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /** 图标按钮：用 {@link IconLib} 图集绘制的方形图标按钮，带悬停高亮。 */
    public static class IconButton extends AbstractButton {
        /**
         * The button is square, and width serves as its side length when drawing.
         */
        private final Runnable onPress;
        private final IconLib.Icon icon;
        public int normalBg = 0xE0131C2E;
        public int hoverBg = 0xF62A3A55;

        public IconButton(int x, int y, int size, IconLib.Icon icon, Component tooltip, Runnable onPress) {
            super(x, y, size, size, tooltip);
            this.icon = icon;
            this.onPress = onPress;
        }

        @Override public void onPress() { if (onPress != null) onPress.run(); }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hov = isHovered();
            int x = getX(), y = getY(), s = width;
            g.fill(x, y, x + s, y + s, hov ? hoverBg : normalBg);
            int bc = hov ? ACCENT : BORDER;
            g.fill(x, y, x + s, y + 1, bc); g.fill(x, y + s - 1, x + s, y + s, bc);
            g.fill(x, y, x + 1, y + s, bc); g.fill(x + s - 1, y, x + s, y + s, bc);
            // The icon keeps at least 3px of margin on each side and is capped at 16px; size 20
            // gives a 14px icon, and size 30 gives 16px at an offset of 7.
            int iconSize = Math.min(s - 6, 16);
            IconLib.blit(g, icon, x + (s - iconSize) / 2, y + (s - iconSize) / 2, iconSize);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }

        /** 鼠标悬停时在指定位置渲染按钮名称气泡。 */
        public void renderTip(GuiGraphics g, int mouseX, int mouseY) {
            // renderWidget does not call this, so the owning screen must call it itself to show
            // the message as a tooltip while the button is hovered.
            if (isHovered()) g.renderTooltip(font(), getMessage(), mouseX, mouseY);
        }
    }
}
